package com.calvodex.ela.server.common.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.notification.LatestBuildUpdater;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents generic details about the given server.
 * Holds OS type of the server, license details, server type, boolean flags etc.
 */
public class ServerDetailsBean {

    /**
     * Free-form name/value store behind get and set; it is a plain HashMap, so a null value is
     * allowed and reads back as null.
     */
    private Map<String, String> details = new HashMap<>();

    /**
     * Assigned only inside the synchronized getInstance, after the constructor has fully returned.
     */
    private static volatile ServerDetailsBean instance = null;
    private static final String LOCALHOST = "Localhost";
    /**
     * Fixed once at class load, so server.home must already be set before this class is first
     * touched.
     */
    private static final String PRODUCT_CONF = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf";

    //Attributes
    private Long sysEvtColID = null;
    private Long localHostID = null;
    private String latestBuild = null;

    private boolean isWindows = true;
    private boolean isWorkstationFormADAPallowed = true;
    private boolean useDeviceCredentialForImport = true;
    private boolean doaminDiscoveryStatus = false;
    private boolean isDistributedSetup = false;
    private boolean isAdminServer = false;
    private boolean isDistributedServer = false;
    private boolean isDefaultAuthenticationAllowed = true;
    private boolean isProductLogoRebranded = false;

    private String systemOS = null;
    private String productName = null;
    private String productVersion = null;
    private String productbuildNumber = null;
    private String productBuildCountry = null;
    private String productBaseBuildVersion = null;
    private String wmiAuthLevel = null;

    private InetAddress localHostDerived = null;
    private String localHostName = null;
    private String accessURL = null;

    private boolean is64BitMachine = false;

    private static final Logger LOGGER = Logger.getLogger(ServerDetailsBean.class.getName());
    private boolean disableSmb1 = false;
    private String serverName = "localhost";
    private String serverBindIP = null;
    private JSONArray serverIPAddresses;
    private String systemOSName = null;
    private String systemOSVersion = null;
    private String defaultBindIP ="0.0.0.0";
	private Properties enterpriseProp = null;
	private String prevBindIP = null;

    private Locale defaultBuildLocale = null;

    /**
     * Private so that getInstance is the only way to build the bean.
     */
    private ServerDetailsBean() {
        LOGGER.info("ServerDetailsBean initialization started");
        init();
        LOGGER.info("ServerDetailsBean initialization completed");
    }

    /**
     * Order matters: isWindows must be set before setOSDetail, and localHostName before
     * setUriProperties, which falls back to it when reverse lookup fails.
     */
    private void init() {

		enterpriseProp = loadEnterpriseProperties();

        Properties productProperties = loadProductProperties();
        final String arch = System.getProperty("os.arch");

        Object status = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STATUS");
        // A missing entry means false; Boolean.valueOf is true only for "true", ignoring case.
        this.doaminDiscoveryStatus = status != null ? Boolean.valueOf(status.toString()) : false;

        // Locale.ENGLISH keeps the WINDOWS match independent of the default locale's case rules.
        this.systemOS = System.getProperty("os.name").trim().toUpperCase(Locale.ENGLISH);
        this.isWindows = this.systemOS != null ? this.systemOS.contains("WINDOWS") : false;
        this.productName = productProperties.getProperty("product.name");
        // When OEM rebranded, the OEMRebrandedProduct value replaces product.name.
        if (ProductBundle.isOEMRebranded()) {
            this.productName = productProperties.getProperty("OEMRebrandedProduct");
        }
        this.productVersion = productProperties.getProperty("product.version");
        this.productbuildNumber = productProperties.getProperty("product.build_number");
        this.productBuildCountry = productProperties.getProperty("product.build_country");
        this.productBaseBuildVersion = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "basebuildversion");
        // With no recorded base build, the current version is used, so isUpgraded reports false.
        this.productBaseBuildVersion = (this.productBaseBuildVersion == null) ? productVersion: this.productBaseBuildVersion;
        // For example, "amd64" and "aarch64" give true, and "x86" gives false.
        this.is64BitMachine = arch != null && arch.contains("64");
        this.localHostName = InetAddressHandler.getLocalHost().getHostName();
        // Never null after this line; serverName may later fall back to it.
        this.localHostName = localHostName == null ? "" : localHostName;
        // product.default_locale must have the form language_country, e.g. "en_US" gives
        // Locale("en", "US"); a value without "_" throws and the bean is not built.
        this.defaultBuildLocale = new Locale(productProperties.getProperty("product.default_locale").split("_", 2)[0], productProperties.getProperty("product.default_locale").split("_", 2)[1]);

        Object defAuthAllowed = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "isDefaultAuthenticationAllowed");
        // Defaults to allowed: a missing entry or "true" gives true, and any other value gives
        // false.
        this.isDefaultAuthenticationAllowed = defAuthAllowed == null || defAuthAllowed.equals("true") ? true: false;

        Object useDeviceCredentialForImport = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "useDeviceCredentialForImport");
        this.useDeviceCredentialForImport = useDeviceCredentialForImport == null || useDeviceCredentialForImport.equals("true") ? true : false;

        Object isSmb1Disabled = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "isSmb1Disabled");
        // Unlike the two flags above, this defaults to off: only "true" enables it.
        this.disableSmb1 = isSmb1Disabled != null && isSmb1Disabled.equals("true") ? true : false;

        Object latestBuildVersion = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "LATEST_BUILD_VERSION");
        this.latestBuild = (String) latestBuildVersion;

        // The check runs on a separate thread so startup does not wait for it; latestBuild stays
        // as read here until setLatestBuild is called.
        if (latestBuild == null || latestBuild.isEmpty()) {
            // run the build notification check in a new thread
            new Thread(LatestBuildUpdater::runNotifierCheck).start();
        }

		// enterprise.txt may be absent. server.type AS marks an admin server and DS a distributed
		// server, both in a distributed setup. Any other value leaves all three flags false.
		if (enterpriseProp != null && enterpriseProp.containsKey("server.type")) {
			String serverType = enterpriseProp.getProperty("server.type");

			if ("AS".equalsIgnoreCase(serverType)) {
				isAdminServer = true;
				isDistributedSetup = true;
			} else if ("DS".equalsIgnoreCase(serverType)) {
				isDistributedSetup = true;
				isDistributedServer = true;
			}
		}

        Object productLogoRebranded = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "isProductLogoRebranded");
        this.isProductLogoRebranded = productLogoRebranded != null && Boolean.valueOf(productLogoRebranded.toString());

        this.wmiAuthLevel = (String) ITSFCommonUtil.getLogCollectorConfiguration("WMI_AUTH_LEVEL");

        setOSDetail();

        this.setUriProperties();

        this.setServerIPAddresses();

    }

    /**
     * To set the uri related to the given server
     */
    public void setUriProperties() {
        // On failure accessURL keeps its earlier value, which is null on the first run.
        try {
            this.accessURL = ConnectionHandler.getAccessURL();
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching access Url");
        }

		// Keeps the old value so isBindIPUpdated can detect a change; on the first call this is
		// null.
		this.prevBindIP = this.serverBindIP;
		this.serverBindIP = ConnectionHandler.getBindAddress();
		if (this.serverBindIP.equals(this.defaultBindIP)) {
			this.serverName = InetAddressHandler.getLocalHost().getCanonicalHostName();
		} else {
			try {
				this.serverName = InetAddress.getByName(this.serverBindIP).getHostName();
			} catch (UnknownHostException e) {
				this.serverName = this.localHostName;
				LOGGER.log(Level.SEVERE, "Exception while fetching serverName", e);
			}
		}

    }

    /**
     * Setting the IP addresses list of the given server
     */
    public void setServerIPAddresses() {
        this.serverIPAddresses = ConnectionHandler.getIPAddresses();
    }

    /**
     * Returns the server name of the given server
     * @return
     */
    public String getServerName() {
        return this.serverName;
    }

    /**
     * Returns the IP address of the given server
     * @return
     */
    public String getServerIPAddress(){
        // Returned unchanged when the local host cannot be resolved.
        String serverIPAddress = ServerDetailsBean.LOCALHOST;
        try {
            // A loopback local address is not useful to others, so the first configured server IP
            // is used; that list must then be non-empty.
            if(InetAddress.getLocalHost().isLoopbackAddress()) {
                serverIPAddress = this.serverIPAddresses.getJSONObject(0).getString("SERVER_VALUE");
            } else {
                serverIPAddress = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching server IP address", e);
        }

        return serverIPAddress;
    }

    /**
     * Returns the IP address to which a ping is successful
     * @param machineName
     * @return
     */
    public String GetMachineReachableServerIP(String machineName) {
        InetAddress machineAddr = null;
        try {
            machineAddr = InetAddress.getByName(machineName);
            for (Object ipAddrobj : serverIPAddresses) {
                String serverIP = ((JSONObject)ipAddrobj).getString("SERVER_VALUE");
                // Null when no local interface owns that address; such entries are skipped.
                NetworkInterface serverInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(serverIP));
                if(serverInterface != null && machineAddr.isReachable(serverInterface, 0, 1000)) {
                    return serverIP;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getCustomisedServerIPAddress();
    }

    /**
     * @return Server bind IP
     */
    public String getServerBindIP() {
        return this.serverBindIP;
    }

    /**
     * Returns a customized server IP address
     * @return
     */
    public String getCustomisedServerIPAddress() {
        // A specific bind IP is returned as is; only the wildcard is replaced by the detected
        // server IP.
        String hostIPAddress = getServerBindIP();
        if (hostIPAddress.equals(getDefaultBindIP())) {
            hostIPAddress = getServerIPAddress();
        }
        return hostIPAddress;
    }

    /**
     * Returns a customized server name
     * @return
     */
    public String getCustomisedServerName() {
        // Admin servers report the OS host name, or "Localhost" if it cannot be resolved. Other
        // servers prefer the built-in native collector's device name over serverName.
        String hostName = LOCALHOST;
        if(!isAdminServer()) {
            hostName = getServerName();
            // Prefer the name of the built-in native collector's device when available.
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(LCCommonDataProvider.getInbuildNativeCollector());
            if(lcDetails != null) {
                hostName = lcDetails.getDeviceInfo().getName();
            }
        } else {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return hostName;
    }

    /**
     * @return the server IP address JSONArray
     */
    public JSONArray getServerIPAddresses() {
        return this.serverIPAddresses;
    }

    /**
     * To set the server Bind IP address
     *
     * @param serverIP the server Bind IP
     */
    public void setServerBindIP(String serverIP) {
		// Same bookkeeping as setUriProperties, so isBindIPUpdated compares against the value just
		// replaced.
		this.prevBindIP = this.serverBindIP;
        this.serverBindIP = serverIP;
    }

	private Properties loadEnterpriseProperties() {
		// May yield no properties; init checks for null before reading server.type.
		File buildProperties = new File(System.getProperty("server.home"), "enterprise.txt");
		return FileHandler.fileToProperties(buildProperties);
	}

    /**
     * Property file with product the product related details
     *
     * @return Property file with product the product related details
     */
    public Properties loadProductProperties() {
        File buildProperties = new File(PRODUCT_CONF);
        return FileHandler.fileToProperties(buildProperties);
    }

    /**
     * To Initialize the ServerDetailsBean
     *
     * @return Thread safe ServerDetailsBean instance
     */
    public static synchronized ServerDetailsBean getInstance() {
        // The whole construction runs under the class lock, so concurrent first callers block
        // until init, including database reads and the wmic call, completes.
        if (instance == null) {
            instance = new ServerDetailsBean();
        }
        return instance;
    }

    /**
     * Get details value for the specified name
     *
     * @param key The name of the value
     * @return null, if the name not found, else the value
     */
    public String get(String key) {
        String value = null;

        // Absent keys and keys stored with a null value both return null.
        if (details.containsKey(key)) {
            value = details.get(key);
        }
        return value;
    }

    /**
     * Set value for the specified name
     *
     * @param key the name of the value
     * @param value the value
     */
    public void set(String key, String value) {
        details.put(key, value);
    }

    /**
     * To check the user interface permissions
     *
     * @return true for permission allowed
     */
    public boolean isWorkstationFormADAPallowed() {
        return isWorkstationFormADAPallowed;
    }

    /**
     * Checks the OS of the given server
     * @return True if Windows OS
     */
    public boolean isWindows() {
        return isWindows;
    }

    /**
     * OS of the given server
     *
     * @return upper-cased OS name
     */
    public String getSystemOS() {
        return systemOS;
    }

    /**
     * Provides server event log collector ID
     */
    public Long getSysEvtColID() {
        // Loaded lazily. The fallback 1L is returned but not stored, so the next call queries
        // again.
        if (sysEvtColID == null) {
            LOGGER.info("sysEvtColID is null, reloading from database");
            sysEvtColID = LCCommonDataProvider.getDefaultnativeCollectorID();
            if(sysEvtColID == null) {
                LOGGER.info("Unable to collect SysEvtcol returing default id");
                return 1L;
            }
        }
        return sysEvtColID;
    }

    /**
     * Returns the system generated HOST_Id for the given host
     * @return HOST_ID instance / host id corresponding to a server
     */
    public Long getLocalHostID() {
        // Any failure is swallowed and null is returned. Because null is not cached, the next call
        // retries the lookup.
        if (localHostID == null) {
            LOGGER.info("localHostId is null, reloading from database");
            try {
                // The comparison mode on TYPE is chosen by isWindows.
                DataObject dataObject = DeviceUtil.getDeviceDetailsDO(InetAddressHandler.getLocalHost().getHostName(), new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), isWindows ? 0 : 1));
                localHostID = (Long) dataObject.getFirstValue("Hosts", "HOST_ID");
            } catch (Exception e) {

            }
        }
        return localHostID;
    }

    /**
     * Resets local host ID
     */
    public void ResetLocalHostId() {
        // The next getLocalHostID call reloads from the database.
        this.localHostID = null;
    }

    /**
     * To get the doamin discovery status of the given server
     * 
     * @return true for discovery completed
     */
    public boolean getDoaminDiscoveryStatus() {
        return doaminDiscoveryStatus;
    }

    /**
     * To set the doamin discovery status
     *
     * @param doaminDiscoveryStatus value of doaminDiscoveryStatus
     */
    public void setDoaminDiscoveryStatus(boolean doaminDiscoveryStatus) {
        this.doaminDiscoveryStatus = doaminDiscoveryStatus;
    }

    /**
     * Checks premium
     *
     * @return true for premium
     */
    public boolean isPremium() {
        return LicenseHandler.getInstance().getLicenseCategory() == LicenseComponents.LicenseCategory.PREMIUM;
    }

    /**
     * To check available premium feature
     *
     * @return true for premium feature allowed
     */
    public boolean isPremiumFeatureAllowed() {
        // Unlike isPremium, this also allows any trial license.
        return LicenseHandler.getInstance().getLicenseCategory() == LicenseComponents.LicenseCategory.PREMIUM || LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.TRIAL;
    }

    /**
     * To check admin server
     *
     * @return true for admin server
     */
    public boolean isAdminServer() {
        return this.isAdminServer;
    }

    /**
     * Returns product name
     * @return product name
     */
    public String getProductName() {
        return this.productName;
    }

    /**
     * Returns the build version of the product
     * @return product version
     */
    public String getProductVersion() {
        return this.productVersion;
    }

    /**
     * Returns the country where product built
     * @return country where product built
     */
    public String getProductBuildCountry() {
        return this.productBuildCountry;
    }

    /**
     * Returns the default build locale of the product
     * @return default build locale
     */
    public Locale getDefaultBuildLocale() {
        return defaultBuildLocale;
    }

    /**
     * returns base build version of product
     * @return base build version
     */
    public String getProductBaseBuildVersion() {
        return this.productBaseBuildVersion;
    }

    /**
     * Checks if the product has been upgraded from the base build version
     * @return true if upgraded
     */
    public Boolean isUpgraded() {
        // productVersion must be non-null. Equal to the base build, or no base build stored, gives
        // false.
        return !this.productVersion.equals(this.productBaseBuildVersion);
    }

    /**
     * build number of product
     * @return build number
     */
    public String getProductbuildNumber() {
        return this.productbuildNumber;
    }

    /**
     * WMI authorization level
     * @return wmiAuthLevel
     */
    public String getWmiAuthLevel() {
        return this.wmiAuthLevel;
    }

    /**
     * Checks for the Distributed environment
     *
     * @return true if Distributed
     */
    public boolean isDistributedSetup() {
        return this.isDistributedSetup;
    }

    /**
     * Checks 64 Bit Machine
     *
     * @return true if 64 Bit
     */
    public boolean is64BitMachine() {
        return is64BitMachine;
    }

    /**
     * is default user authentication allowed or not
     * @return true if allowed
     */
    public boolean isDefaultAuthenticationAllowed() {
        return this.isDefaultAuthenticationAllowed;
    }

    /**
     * Check if requested hostname belongs to the localhost or not
     * @param hostName name requested
     * @param tryHarder optional local machine check
     * @return true if requested hostname belongs to the localhost
     */
    public boolean isLocalHost(String hostName, boolean tryHarder) {
        // hostName must be non-null. The cheap name comparisons run first; the local-machine check
        // runs only when tryHarder is set.
        return hostName.equalsIgnoreCase(serverName) || InetAddressHandler.verifyHostname(localHostDerived, hostName) || (tryHarder && InetAddressHandler.isLocalMachine(hostName));
    }

    /**
     * @param hostName name requested
     * @see #isLocalHost(String, boolean)
     */
    public boolean isLocalHost(String hostName) {
        return isLocalHost(hostName, false);
    }

    /**
     *To check product logo rebranded or not
     * @return true if product logo rebranded
     */
    public boolean isProductLogoRebranded() {
        return this.isProductLogoRebranded;
    }

    /**
     * To set product logo rebranded
     * @param isProductLogoRebranded set product logo rebranded as TRUE else FALSE
     */
    public void setIsProductLogoRebranded(boolean isProductLogoRebranded) {
        this.isProductLogoRebranded = isProductLogoRebranded;
    }

    /**
     * To check cedential usage for import
     *
     * @return true for usage
     */
    public boolean useDeviceCredentialForImport() {
        return this.useDeviceCredentialForImport;
    }

    /**
     * To disable SMB1 protocol
     *
     * @return true if disabled
     */
    public boolean isDisableSmb1() {
        return this.disableSmb1;
    }

    /**
     * To get localhost name
     * @return localhost name
     */
    public String getlocalHostName() {
        return this.localHostName;
    }

    /**
     * OS Name
     * @return OS Name
     */
    public String getsystemOSName() {
        return this.systemOSName;
    }

    /**
     * OS Version
     * @return OS Version
     */
    public String getsystemOSVersion() {
        return this.systemOSVersion;
    }

    /**
     * To set OS details
     */
    private void setOSDetail() {
        // These JVM values stay when not on Windows or when the wmic call fails.
        this.systemOSName = System.getProperty("os.name", "Windows");
        this.systemOSVersion = System.getProperty("os.version");

        if(isWindows) {
            try {
                // With /value, wmic prints lines such as "Caption=..." and "Version=...".
                Process p = ProcessBuilderWrapper.executeCommand("wmic", new ArrayList(Arrays.asList(new String[]{"os", "get", "Caption,Version", "/value"})));
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Output lines have the form "Caption=..." and "Version=..."
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("Caption")) {
                        LOGGER.log(Level.INFO, "Windows OS Name:" + line);
                        // substring(8) drops the 8-character prefix "Caption=", and line 659 drops
                        // the equally long "Version=".
                        this.systemOSName = line.substring(8).trim();
                    } else if (line.startsWith("Version")) {
                        LOGGER.log(Level.INFO, "Windows OS Version:" + line);
                        this.systemOSVersion = line.substring(8).trim();
                    }
                }
                // Only the output stream is read and closed; the process exit status is not
                // checked.
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Checks whether the distributable server.
     *
     * @return true if distributable.
     */
    public boolean isDistributedServer() {
        return this.isDistributedServer;
    }

    /**
     * Enum that represents the types of server
     */
    public static enum ServerCategory {

        ADMIN,
        MANAGED,
        STANDALONE;

        /**
         * Each constant returns the same text as its name().
         */
        public String getServerType() {
            switch (this) {
                case ADMIN:
                    return "ADMIN";
                case MANAGED:
                    return "MANAGED";
                case STANDALONE:
                    return "STANDALONE";
                default:
                    return "STANDALONE";
            }
        }
    }

    /**
     * Enum that represents the types of OS
     */
    public static enum OsCategory {
        WINDOWS,
        LINUX;

        public String getOsType() {
            switch (this) {
                case WINDOWS:
                    return "WINDOWS";
                case LINUX:
                    return "LINUX";
                default:
                    return "WINDOWS";
            }
        }

    }

    public String getLatestBuild() {
        return latestBuild;
    }

    public static void setLatestBuild(String latestBuild) {
        // Updates the live singleton and also persists the value, so it is reused on the next
        // start.
        ServerDetailsBean.getInstance().latestBuild = latestBuild;
        ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "LATEST_BUILD_VERSION", latestBuild, true);
    }

    public String getAccessURL() {
        return accessURL;
    }

    public void setAccessURL(String accessURL) {
        this.accessURL = accessURL;
    }

    public String getDefaultBindIP(){
        return this.defaultBindIP;
	}
	
	public Properties getEnterpriseProperties() {
		return this.enterpriseProp;
	}

	public boolean isBindIPUpdated() {
		// True only after the bind IP has been set at least twice and the last two non-null values
		// differ.
		return this.prevBindIP != null && this.serverBindIP != null &&!this.prevBindIP.equals(this.serverBindIP);
	}
}
