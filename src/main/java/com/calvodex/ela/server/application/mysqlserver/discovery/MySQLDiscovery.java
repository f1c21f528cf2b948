/*
 * Finds hosts that may run MySQL, queues one discovery executor per host, and reports completion
 * to the caller once every queued executor has called back. startDiscovery chooses a source by the
 * discovery type in the parameters: domain or workgroup computer tables (only on a Windows
 * server), or manually added Unix or Windows hosts. For each host it reads credentials from the
 * database and builds a MySQLDiscoveryInput. Each executor that MySQLDiscoveryManager accepts
 * raises an atomic counter, and each callBack from an executor lowers it.
 * checkAndFinalizeDiscovery runs at the end of startDiscovery and after every callback, and
 * invokes the parameters' callback when the counter is at or below zero, unless discovery has been
 * stopped.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLDeviceType;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.ela.server.application.mysqlserver.discovery.executors.MySQLCommonDiscoveryExecutor;
import com.calvodex.ela.server.application.mysqlserver.discovery.listener.MySQLDiscoveryListener;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.discovery.BaseDiscoveryImpl;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

public class MySQLDiscovery extends BaseDiscoveryImpl implements CommonCallBack {
    public static final String MYSQL_DISCOVERY = "MySQL_Discovery";

    static final int DISCOVERY_COMPLETED = 0;
    public static final int DISCOVERY_IN_PROGRESS = 1;
    static final int DISCOVERY_CANCELLED = 2;
    static final int DISCOVERY_IDLE = 3;
    /**
     * Number of executors accepted by MySQLDiscoveryManager that have not yet called back.
     * startDiscovery resets it and raises it, and callBack lowers it; being atomic, increments
     * while queueing and decrements from executor callbacks do not lose updates.
     */
    private final AtomicInteger discoveryDevicesCount = new AtomicInteger(0);
    private static final Logger LOGGER = Logger.getLogger(MySQLDiscovery.class.getName());

    /**
     * Throws IllegalAccessError carrying the parameters' text when justifyParameters fails. Since
     * justifyParameters here always returns true, construction of this class never throws from
     * that check.
     */
    public MySQLDiscovery(DiscoveryParameters parameters) {
        super(parameters);
        if (!justifyParameters()) {
            throw new IllegalAccessError(parameters.toString());
        }
    }

    /**
     * Accepts every parameter set; it is public and not final, so the constructor check only has
     * an effect if an override returns false.
     */
    public boolean justifyParameters() {
        return true;
    }

    /**
     * Queues discovery for the hosts selected by the parameters' discovery type, then checks for
     * completion. Types 1 and 2 run only when the server is Windows. Any other type, or 1 or 2 on
     * a non-Windows server, queues nothing, so the final check sees a count of zero and reports
     * completion at once. Exceptions inside a branch are caught there, so the final check also
     * runs after a failed query.
     */
    public void startDiscovery() {
        // Reset first so a reused instance does not carry over a count from an earlier run; the
        // final check relies on the count covering only executors queued in this run.
        discoveryDevicesCount.set(0);
        // 1: domain computers
        if (parameters.getDiscoveryType() == 1 && ServerDetailsBean.getInstance().isWindows()) {
            try {
                SelectQuery domainComputersQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
                domainComputersQuery.addJoin(new Join("ELADomainComputerDetails", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2));
                domainComputersQuery.addJoin(new Join("ADSDomainConfiguration", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));
                // The domain name comes from the parameters. With it fixed, every joined row
                // shares one ADSDomainConfiguration row, which is why a single getRow read of that
                // table is used below.
                Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), parameters.getDomainName(), 0);
                Criteria deviceTypeCrit = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2561, 0);
                deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2576, 0));
                domainComputersQuery.setCriteria(domainCriteria.and(deviceTypeCrit));
                domainComputersQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(domainComputersQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row domainRows = dataObject.getRow("ADSDomainConfiguration");
                    String domainName = (String) domainRows.get("DOMAIN_NAME");
                    Long domainId = (Long) domainRows.get("DOMAIN_ID");
                    // The flag is stored as text. Boolean.parseBoolean yields true only for "true"
                    // in any letter case, so "TRUE" enables it while null, "yes" or "1" leave it
                    // false.
                    boolean isAuthRequired = Boolean.parseBoolean((String) domainRows.get("IS_AUTHENTICATION_REQUIRED"));
                    String domainUsername = null;
                    String domainPassword = null;
                    // Hosts are queued only when the domain needs authentication or the server
                    // allows default authentication. Otherwise the exception thrown below lands in
                    // this branch's catch, nothing is queued, and the final check reports
                    // completion with a count of zero.
                    if (isAuthRequired || ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()) {
                        if (isAuthRequired) {
                            Row credentialRow = dataObject.getRow("ADSCredentials");
                            domainUsername = (String) credentialRow.get("USER_NAME");
                            // The stored password is handed to getCustomCredential as read; the
                            // manual-host branches instead pass theirs through CryptoUtil.decrypt.
                            domainPassword = (String) credentialRow.get("PASSWORD");
                        }
                        Iterator devices = dataObject.getRows("ELADomainComputerDetails");
                        // Checking isStopped on each pass stops queueing further hosts once
                        // discovery is stopped; hosts already handed to the manager are not
                        // withdrawn here.
                        while (devices.hasNext() && !this.isStopped) {
                            Row device = (Row) devices.next();
                            String deviceName = (String) device.get("NAME");
                            String dnsName = (String) device.get("DNS_NAME");
                            // A host is skipped only when both NAME and DNS_NAME are null or
                            // empty. NAME is used as the host unless it is null, in which case
                            // DNS_NAME is used.
                            if (!Strings.isNullOrEmpty(deviceName) || !Strings.isNullOrEmpty(dnsName)) {
                                MySQLDiscoveryInput input = null;
                                // Credentials are used only if authentication is required and both
                                // user name and password are non-empty. Otherwise the input
                                // carries null credentials and a true final flag, the same form
                                // used for the local server in the manual branches.
                                if (isAuthRequired && !Strings.isNullOrEmpty(domainUsername) && !Strings.isNullOrEmpty(domainPassword)) {
                                    HostCredential credential = HostCredentialHandler.getCustomCredential(domainUsername, domainPassword, domainName, deviceName == null ? dnsName : deviceName);
                                    // Resolution runs before getUserNameWithDomain and getPassword
                                    // are read, so the input receives the resolved account rather
                                    // than the raw stored fields.
                                    credential.resolveDomainAndUserName();
                                    input = new MySQLDiscoveryInput(MySQLDeviceType.WINDOWS, deviceName == null ? dnsName : deviceName, credential.getUserNameWithDomain(), credential.getPassword(), false);
                                } else {
                                    input = new MySQLDiscoveryInput(MySQLDeviceType.WINDOWS, deviceName == null ? dnsName : deviceName, (String) null, (String) null, true);
                                }
                                // The workgroup branch sets a workgroup id at this point instead
                                // of a domain id.
                                input.setDomainId(domainId);
                                MySQLCommonDiscoveryExecutor discoveryExecutor = MySQLCommonDiscoveryExecutor.getDiscoveryExecutor(input, MySQLDiscoveryListener.getInstance(), this);
                                // The count rises only when the manager accepts the executor, so a
                                // rejected host is never waited on. The executor is given this
                                // instance as its callback target, which is how callBack later
                                // lowers the count.
                                if (MySQLDiscoveryManager.getInstance().addDeviceToDiscovery(discoveryExecutor)) {
                                    this.discoveryDevicesCount.incrementAndGet();
                                }
                            }
                        }
                    } else {
                        throw new IllegalAccessException("Default authentication is disabled");
                    }
                }
            } catch (Exception e) {
                // Failures are logged with the domain name, and the stack trace goes to standard
                // error; the method still continues to the final completion check.
                LOGGER.log(Level.INFO, "Problem while starting MySQL Discovery for {0}", this.parameters.getDomainName());
                e.printStackTrace();
            }
        // 2: workgroup computers
        } else if (parameters.getDiscoveryType() == 2 && ServerDetailsBean.getInstance().isWindows()) {
            try {
                SelectQuery workGroupComputersQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
                workGroupComputersQuery.addJoin(new Join("ELAWorkgroupComputerDetails", "ELAWorkgroupConfiguration", new String[]{"WORKGROUP_ID"}, new String[]{"WORKGROUP_ID"}, 2));
                workGroupComputersQuery.addJoin(new Join("ELAWorkgroupConfiguration", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
                Criteria wgCriteria = new Criteria(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME"), parameters.getWorkGroupName(), 0);
                Criteria deviceTypeCrit = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "OS_TYPE"), 2561, 0);
                deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "OS_TYPE"), 2576, 0));
                workGroupComputersQuery.setCriteria(wgCriteria.and(deviceTypeCrit));
                workGroupComputersQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(workGroupComputersQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row wgRow = dataObject.getRow("ELAWorkgroupConfiguration");
                    String wgName = (String) wgRow.get("WORKGROUP_NAME");
                    Long wgId = (Long) wgRow.get("WORKGROUP_ID");
                    // Same text-to-boolean parse as the domain branch: only "true", ignoring case,
                    // turns it on.
                    boolean isAuthRequired = Boolean.parseBoolean((String) wgRow.get("IS_AUTHENTICATION_REQUIRED"));
                    String wgUsername = null;
                    String wgPassword = null;
                    if (isAuthRequired || ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()) {
                        if (isAuthRequired) {
                            Row credentialRow = dataObject.getRow("ADSCredentials");
                            wgUsername = (String) credentialRow.get("USER_NAME");
                            wgPassword = (String) credentialRow.get("PASSWORD");
                        }
                        Iterator devices = dataObject.getRows("ELAWorkgroupComputerDetails");
                        while (devices.hasNext() && !this.isStopped) {
                            Row device = (Row) devices.next();
                            String deviceName = (String) device.get("NAME");
                            String dnsName = (String) device.get("DNS_NAME");
                            if (!Strings.isNullOrEmpty(deviceName) || !Strings.isNullOrEmpty(dnsName)) {
                                MySQLDiscoveryInput input = null;
                                if (isAuthRequired && !Strings.isNullOrEmpty(wgUsername) && !Strings.isNullOrEmpty(wgPassword)) {
                                    HostCredential credential = HostCredentialHandler.getCustomCredential(wgUsername, wgPassword, wgName, deviceName == null ? dnsName : deviceName);
                                    credential.resolveDomainAndUserName();
                                    input = new MySQLDiscoveryInput(MySQLDeviceType.WINDOWS, deviceName == null ? dnsName : deviceName, credential.getUserNameWithDomain(), credential.getPassword(), false);
                                } else {
                                    input = new MySQLDiscoveryInput(MySQLDeviceType.WINDOWS, deviceName == null ? dnsName : deviceName, (String) null, (String) null, true);
                                }
                                input.setWorkgroupId(wgId);
                                MySQLCommonDiscoveryExecutor discoveryExecutor = MySQLCommonDiscoveryExecutor.getDiscoveryExecutor(input, MySQLDiscoveryListener.getInstance(), this);
                                if (MySQLDiscoveryManager.getInstance().addDeviceToDiscovery(discoveryExecutor)) {
                                    this.discoveryDevicesCount.incrementAndGet();
                                }
                            }
                        }
                    } else {
                        // Reached when the workgroup needs no authentication and default
                        // authentication is not allowed. It is caught just below, so the run ends
                        // with zero queued hosts and immediate completion.
                        throw new IllegalAccessException("Default authentication is disabled");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Problem while starting MySQL Discovery for {0}", this.parameters.getWorkGroupName());
                e.printStackTrace();
            }
        // 13: manually added unix hosts
        } else if (parameters.getDiscoveryType() == 13) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
                selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
                selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
                selectQuery.addJoin(new Join("HostDetails", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
                // Selects only hosts whose HostDetails TYPE equals the Unix category name. The
                // joins bring each host's Hosts row and credential row into the same DataObject.
                Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNIX.getCategoryName(), 0);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    // The loop walks HostDetails and finds the matching credential and Hosts rows
                    // by id within the already loaded result, so no further queries run per host.
                    Iterator deviceDetails = dataObject.getRows("HostDetails");
                    while (deviceDetails.hasNext() && !this.isStopped) {
                        Row deviceDetail = (Row) deviceDetails.next();
                        Criteria credCri = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), deviceDetail.get("CREDENTIAL_ID"), 0);
                        Row unixCredentials = dataObject.getRow("ADSCredentials", credCri);
                        Criteria cri = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceDetail.get("HOST_ID"), 0);
                        Row unixDevice = dataObject.getRow("Hosts", cri);
                        MySQLDiscoveryInput input = null;
                        // The local server is discovered under the server's own name with no
                        // credentials, whatever is stored for it. Remote hosts need both a stored
                        // user name and password.
                        if (ServerDetailsBean.getInstance().isLocalHost((String) unixDevice.get("HOST_NAME"))) {
                            input = new MySQLDiscoveryInput(MySQLDeviceType.LINUX, ServerDetailsBean.getInstance().getServerName(), (String) null, (String) null, true);
                        } else if (unixCredentials.get("USER_NAME") != null && unixCredentials.get("PASSWORD") != null) {
                            MySQLDeviceType deviceType = MySQLDeviceType.LINUX;
                            String hostName = (String) unixDevice.get("HOST_NAME");
                            String userName = (String) unixCredentials.get("USER_NAME");
                            // Its return value is not used; each manual-host branch calls it just
                            // before CryptoUtil.decrypt.
                            EnDecryptImplSingleton.getInstance();
                            // The stored password is decrypted here, unlike in the domain and
                            // workgroup branches, which pass it on as read.
                            input = new MySQLDiscoveryInput(deviceType, hostName, userName, CryptoUtil.decrypt((String) unixCredentials.get("PASSWORD")), false);
                        }

                        if (input != null) {
                            MySQLCommonDiscoveryExecutor discoveryExecutor = MySQLCommonDiscoveryExecutor.getDiscoveryExecutor(input, MySQLDiscoveryListener.getInstance(), this);
                            if (MySQLDiscoveryManager.getInstance().addDeviceToDiscovery(discoveryExecutor)) {
                                this.discoveryDevicesCount.incrementAndGet();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Logged at FINE with no exception details, so failures in this branch do not
                // appear unless FINE logging is enabled.
                LOGGER.log(Level.FINE, "Exception in unix MySQL discovery");
            }
        // 14: manually added windows hosts
        } else if (parameters.getDiscoveryType() == 14) {
            try {
                SelectQuery deviceQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
                deviceQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
                deviceQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
                deviceQuery.addJoin(new Join("HostDetails", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
                deviceQuery.addSelectColumn(Column.getColumn(null, "*"));
                // Same selection as the Unix branch, but for the Windows category name; here the
                // credential row also supplies DOMAIN_NAME.
                Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
                deviceQuery.setCriteria(criteria);
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(deviceQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator deviceDetails = dataObject.getRows("HostDetails");
                    while (deviceDetails.hasNext()) {
                        Row deviceDetail = (Row) deviceDetails.next();
                        Criteria credCri = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), deviceDetail.get("CREDENTIAL_ID"), 0);
                        Row winCredentials = dataObject.getRow("ADSCredentials", credCri);
                        Criteria cri = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceDetail.get("HOST_ID"), 0);
                        Row winDevice = dataObject.getRow("Hosts", cri);
                        MySQLDiscoveryInput input = null;
                        String username = (String) winCredentials.get("USER_NAME");
                        String domain = (String) winCredentials.get("DOMAIN_NAME");
                        // A host counts as local if any of HOST_NAME, HOST_IPADDRESS, DNS_NAME or
                        // DNS_FULLNAME matches the server; the full DNS name check passes an extra
                        // true flag to isLocalHost. A local host is queued under its HOST_NAME
                        // with no credentials.
                        if (ServerDetailsBean.getInstance().isLocalHost((String) winDevice.get("HOST_NAME")) || ServerDetailsBean.getInstance().isLocalHost((String) winDevice.get("HOST_IPADDRESS"))
                                || ServerDetailsBean.getInstance().isLocalHost((String) winDevice.get("DNS_NAME")) || ServerDetailsBean.getInstance().isLocalHost((String) winDevice.get("DNS_FULLNAME"), true)) {
                            input = new MySQLDiscoveryInput(MySQLDeviceType.WINDOWS, (String) winDevice.get("HOST_NAME"), (String) null, (String) null, true);
                        } else if (username != null && winCredentials.get("PASSWORD") != null) {
                            // With a domain, the user name is prefixed by the domain and a
                            // backslash, so domain CORP and user admin give CORP\admin. A null or
                            // empty domain leaves the plain user name.
                            if (!Strings.isNullOrEmpty(domain)) {
                                MySQLDeviceType deviceType = MySQLDeviceType.WINDOWS;
                                String hostName = (String) winDevice.get("HOST_NAME");
                                String domainUserName = domain + "\\" + username;
                                EnDecryptImplSingleton.getInstance();
                                input = new MySQLDiscoveryInput(deviceType, hostName, domainUserName, CryptoUtil.decrypt((String) winCredentials.get("PASSWORD")), false);
                            } else {
                                MySQLDeviceType deviceType = MySQLDeviceType.WINDOWS;
                                String hostName = (String) winDevice.get("HOST_NAME");
                                EnDecryptImplSingleton.getInstance();
                                input = new MySQLDiscoveryInput(deviceType, hostName, username, CryptoUtil.decrypt((String) winCredentials.get("PASSWORD")), false);
                            }
                        }

                        // As in the other branches, only accepted executors are counted.
                        if (input != null) {
                            MySQLCommonDiscoveryExecutor discoveryExecutor = MySQLCommonDiscoveryExecutor.getDiscoveryExecutor(input, MySQLDiscoveryListener.getInstance(), this);
                            if (MySQLDiscoveryManager.getInstance().addDeviceToDiscovery(discoveryExecutor)) {
                                this.discoveryDevicesCount.incrementAndGet();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Same FINE-level logging without exception details as the Unix branch.
                LOGGER.log(Level.FINE, "Exception in manually configured devices MySQL discovery");
            }
        }
        // Runs after any branch, or after none. If no executor was accepted, or all accepted ones
        // have already called back, this call is what reports completion.
        this.checkAndFinalizeDiscovery();
    }

    /**
     * Invoked by each executor when its host is done. Once discovery is stopped, callbacks are
     * ignored: the count is not lowered and completion is never reported. Otherwise the count
     * drops by one and the completion check runs. For example, with three hosts queued the
     * callbacks leave 2, 1 and then 0, and only the third triggers the parent callback.
     */
    @Override
    public void callBack(CallBackArguments args) {
        if (!this.isStopped) {
            MySQLDiscoveryInput input = (MySQLDiscoveryInput) args.get("DISCOVERY_INPUT");
            // The DISCOVERY_INPUT argument is read only to name the device in the log. The
            // decrement sits inside the log call's arguments, so it runs even when FINE logging is
            // off.
            LOGGER.log(Level.FINE, "MySQL discovery completed for device: {0}. Remaining devices in MySQL discovery: {1}", new String[]{input.getDeviceName(), String.valueOf(this.discoveryDevicesCount.decrementAndGet())});
            this.checkAndFinalizeDiscovery();
        }
    }

    /**
     * Reports completion through the callback instance and arguments held in the parameters. The
     * test is at or below zero rather than equal to zero, so a count pushed below zero still
     * completes. The log names both the domain and the workgroup, whatever the discovery type.
     */
    private void checkAndFinalizeDiscovery() {
        if (!this.isStopped && this.discoveryDevicesCount.get() <= 0) {
            LOGGER.log(Level.INFO, "MySQL discovery completed for domain/workgroup: {0}/{1}", new Object[]{this.parameters.getDomainName(), this.parameters.getWorkGroupName()});
            this.parameters.getCallBackInstance().callBack(this.parameters.getCallBackArgs());
        }
    }
}
