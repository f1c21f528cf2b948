/*
 * Pulls data from one remote collector over HTTP when run as a Runnable. The constructor reads
 * connection details from a row and creates a per-collector temp directory. run pushes a pending
 * license, then fetches, then clears a delegation cache by reflection. fetchData posts the
 * request, falls back once to an older servlet path on 404, logs in when the reply is a login
 * page, and checks build compatibility until it passes before streaming the body through
 * processResponse; each outcome is recorded through DCManager. params, servletUrl and
 * buildCompatible are unguarded instance state that every fetch rewrites, and the protected empty
 * hooks let subclasses add archive, SSH and license steps.
 */
package com.calvodex.ela.server.enterprise.dc;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.server.enterprise.SUMServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;

public class DataCollector implements Runnable {

    /**
     * Stays false until a reply passes buildCompatibility. While false, each request carries
     * adminBuild and each reply is checked again; nothing in this class sets it back to false once
     * it is true.
     */
    private boolean buildCompatible = false;

    private String serverToContact;
    private int webServerPort;
    private boolean useHttps = false;
    protected long collectorID;
    private Row collectorDetails = null;
    private String userName = "admin";
    private String servletUrl = "/servlet/distributed/sendData";
    /**
     * Falls back to "fw" when the Context property is unset, and becomes the path segment after
     * host:port in baseURL.
     */
    private String applicationContext = System.getProperty("Context", "fw");
    /**
     * True only when DBType is exactly "mssql", and an unset DBType counts as mysql. When true,
     * reply bodies are read with the platform charset instead of UTF-8.
     */
    private boolean isMssql = "mssql".equals(System.getProperty("DBType", "mysql"));
    private String accessKey;
    private String baseURL;
    private String locToStore;
    private HTTPUtil hUtil = null;
    private SyncUtil sUtil = null;
    protected boolean updateLicenseManager = false;
    /**
     * Form fields for the next POST. They are cleared at the start of each fetchData and refilled
     * by setCentralArchiveParams, getRequestURL and the adminBuild step, in that order.
     */
    protected List<NVPair> params = new ArrayList<NVPair>();
    protected boolean filesReceived = false;
    protected boolean resetAfterTransfer = false;
    protected String successAFIDs = "";
    private ResourceBundle rb;

    /**
     * A null row is only logged here, but assignValue reads it on the next lines, so a non-null
     * row is needed to construct the object.
     */
    public DataCollector(Row details) {
        if (details == null) {
            LOGGER.log(Level.INFO, "WARNING: Collector Row Passed is NULL");
        }
        rb = ProductBundle.getInstance().getBundle();
        hUtil = HTTPUtil.getInstance();
        sUtil = SyncUtil.getInstance();
        collectorDetails = details;
        assignValue(collectorDetails);
        // The directory is server.home/server/tmp/<collectorID>, so assignValue must have set
        // collectorID before this line; mkdirs also succeeds quietly when the directory already
        // exists.
        locToStore = System.getProperty("server.home")
                + File.separator + "server" + File.separator + "tmp"
                + File.separator + collectorID;
        try {
            LOGGER.log(Level.INFO, " DataCollector.DataCollector() - locToStore : " + locToStore);
            new File(locToStore).mkdirs();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private void assignValue(Row collectorDetails) {
        collectorID = (Long) collectorDetails.get("CID");
        serverToContact = (String) collectorDetails.get("HOSTNAME");
        webServerPort = (int) (Integer) collectorDetails.get("WEBSERVERPORT");
        userName = (String) collectorDetails.get("USERNAME");
        accessKey = (String) collectorDetails.get("ACCESS_KEY");
        useHttps = (Boolean) collectorDetails.get("USEHTTPS");
        baseURL = (useHttps ? "https://" : "http://") + serverToContact + ":" + webServerPort
                + "/" + applicationContext;
    }

    /**
     * Reloads the connection fields only when the given ID differs from the current one. With the
     * same ID the passed row is ignored, and locToStore is not recomputed in either case.
     */
    public void setCredentials(long collectorID, Row row) {
        if (this.collectorID != collectorID) {
            collectorDetails = row;
            assignValue(collectorDetails);
        } else {
            LOGGER.log(Level.FINER, "Collector ID Matches");
        }
    }

    /**
     * A BaseStatusCode from the POST comes out of fetchData as a RuntimeException and ends run
     * before the cache clear and license reset. fetchData records every other failure itself.
     */
    @Override
    public void run() {
        LOGGER.log(Level.FINE, "Starting data collection process for collector {0} by"
                + " collector instance {1}", new Object[]{serverToContact, this});
        String reqParam = "sData";
        syncLicense();
        fetchData(reqParam);
        try {
            LOGGER.log(Level.FINER, "Clearing delegation cache");
            // Reflection means this class needs no compile-time link to the cache class. If the
            // class or method is absent, the exception is logged and the run goes on.
            Class<?> delegation = Class.forName("com.calvodex.itsf.common.delegation.info.UserAccessResource");
            Method clearAllCache = delegation.getDeclaredMethod("removeAllCache");
            clearAllCache.invoke(null);
            LOGGER.log(Level.FINER, "Delegation cache cleared");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Unable to clear Device Delegation Cache");
            ex.printStackTrace();
        }
        // Subclasses set the flag during the fetch, and it is cleared here so the reset happens at
        // most once per flag raise.
        if (updateLicenseManager) {
            resetLicenseManager();
            updateLicenseManager = false;
        }
        LOGGER.log(Level.FINE, "Successfully completed data collection for collector {0} by "
                + "collector instance {1}", new Object[]{serverToContact, this});
    }

    /**
     * Only a response code of 1 marks the license as applied. The -1 returned for a missing
     * license file, or any other code, leaves the stored status untouched.
     */
    private void syncLicense() {
        if (sUtil.isApplyLicense(collectorID)) {
            int respCode = applyLicense();
            if (respCode == 1) {
                sUtil.updateLicenseStatus(collectorID);
            }
        }
    }

    private void fetchData(String toFetch) {
        fetchData(toFetch, true);
    }

    /**
     * retryOnce bounds the 404 fallback: the nested call passes false, so a 404 path issues at
     * most two requests.
     */
    private void fetchData(String toFetch, boolean retryOnce) {
        ProductBundle.getInstance().getBundle();
        params.clear();
        setCentralArchiveParams();
        // This must come after params.clear() because getRequestURL adds the "process" field;
        // addSSHParams may then rewrite the URL.
        String completeURL = getRequestURL(toFetch);
        completeURL = addSSHParams(completeURL);
        if (!buildCompatible) {
            try {
                String adminBuild = AdminServerUtil.getInstance().getAdminBuildNumber();
                params.add(new NVPair("adminBuild", adminBuild));
            } catch (EnterpriseException e) {
                e.printStackTrace();
            }
        }
        LOGGER.log(Level.FINE, " Complete URL formed for fetching data is ::: {0} and params {1}",
                new String[]{completeURL, params.toString()});
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
        NVPair nvpair4 = new NVPair("reqFrm", "fwaas");
        NVPair[] headers = new NVPair[]{nvpair1, nvpair4};
        HTTPResponse rsp = null;
        try {
            // A BaseStatusCode is rethrown unchecked. Because this try sits outside the one below,
            // it is not caught by the FAILED handler.
            rsp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID, completeURL, params, headers, true);
        } catch (BaseStatusCode e) {
            throw new RuntimeException(e);
        }
        // The collector is marked reachable as soon as a response object exists, before its status
        // code is checked.
        DCManager.getInstance().updateCollectorStatus(new Long(collectorID), true);
        BufferedReader br = null;
        try {
            int responseCode = rsp.getStatusCode();
            if (responseCode != 200) {
                // Re-try with old servlet-url
                if (responseCode == 404 && retryOnce) {
                    updateServletURL("/servlet/sendData");
                    fetchData("sData", false);
                    updateServletURL("/servlet/distributed/sendData");
                    return;
                }
                closeResponseStream(rsp);
                LOGGER.log(Level.INFO, "WARNING: ERROR Unable to retrieve the data from " + completeURL);
                updateCollectionStatus(0, "Collector.Setting.Unable.Retrieve");
                return;
            }
            try {
                // A failure to store the time zone is only logged and does not stop the
                // collection.
                String collectorTimeZoneID = rsp.getHeader("collTimeZoneID");
                if (collectorTimeZoneID != null) {
                    DistributedSystemUtil.AdminServerUtil.setManagedServerTimeZone(collectorID, collectorTimeZoneID);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while updating timezone in ManagedServerProperties : " + e.getMessage());
            }

            // On a login page, login() handles the reply to the credentials post itself, including
            // status updates, instead of repeating this fetch.
            String isLoginPage = rsp.getHeader("isLoginPage");
            if ("true".equals(isLoginPage)) {
                closeResponseStream(rsp);
                login(toFetch);
                return;
            } else {
                if (isMssql) {
                    br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
                } else {
                    br = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
                }
                // On an error condition this returns without a status update here; the finally
                // block still closes br.
                if (hUtil.isErrorCondition(rsp, br, new Long(collectorID))) {
                    return;
                }
            }
            if (!buildCompatible) {
                buildCompatible = buildCompatibility(rsp);
                LOGGER.log(Level.INFO, "BuildCompatibility result for collector ID {0} is {1}", new Object[]{collectorID, buildCompatible});
                if (!buildCompatible) {
                    closeResponseStream(rsp);
                    DCManager.getInstance().updateCollectorStatus(new Long(collectorID), false);
                    return;
                }
            }
            // The body must be consumed before the response stream is closed, or processResponse
            // would read a truncated stream.
            processResponse(br);
            closeResponseStream(rsp);
            // Success is recorded only when the reply passes the managed-server validity check,
            // while resetScpVariables runs either way.
            if (DistributedSystemUtil.AdminServerUtil.isValidManagedServer(rsp, collectorID, true)) {
                updateCollectionStatus(1, "Collector.Setting.Collection.Succ");
            }
            resetScpVariables();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, " Problem occurred while collecting data from collector {0} ", serverToContact);
            updateCollectionStatus(DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Collection.Exce");
        } finally {
            closeConnection(br);
        }
    }

    private void updateServletURL(String servletUrl) {
        this.servletUrl = servletUrl;
    }

    /**
     * The BCResult header decides the result. If it is absent, the stored build number is used:
     * 12000 fails with MS_UPGRADE_FAILED, while 0 or 12216 pass. "NC" passes. Any other value
     * fails: "UP" with IS_COLLECTOR_AUTO_UPDATE "true" starts a SUMServer and marks
     * PATCH_IN_PROGRESS, plain "UP" marks a mismatch needing an upgrade, and anything else is
     * treated as needing a downgrade.
     */
    private boolean buildCompatibility(HTTPResponse rsp) {
        try {
            String buildComp = rsp.getHeader("BCResult");
            String buildVersion = rsp.getHeader("buildVersion");
            if (buildComp == null) {
                Long managedServerBuildNumber = DistributedSystemUtil.AdminServerUtil.getCollectorBuildNumber(collectorID);
                if (managedServerBuildNumber != 0L && managedServerBuildNumber < 12216) {
                    LOGGER.log(Level.WARNING, "Could not upgrade the collectors with build less than 12216 ,CID : " + collectorID + " : Collector build : " + managedServerBuildNumber);
                    updateCollectionStatus(DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED, "Collector.Setting.PPM.Failed.Try.Manual");
                    return false;
                }
                LOGGER.log(Level.INFO, "Unable to get Build Compatibility from collector ID {0}, so I quit BuildCompatibility check in Datacollector", collectorID);
                return true;
            } else {
                if ("NC".equals(buildComp)) {
                    return true;
                }
                String isCollectorAutoUpdate = (String) CommonUtil.getSysConfiguration("IS_COLLECTOR_AUTO_UPDATE");
                LOGGER.log(Level.INFO, "isAutoUpgradeEnabled : " + isCollectorAutoUpdate);
                if ("true".equals(isCollectorAutoUpdate) && "UP".equals(buildComp)) {
                    SUMServer sum = new SUMServer(baseURL, collectorID, buildComp, buildVersion);
                    sum.start();
                    updateCollectionStatus(DistributedSystemConstants.DataCollectionStatus.PATCH_IN_PROGRESS, "Collector.Setting.Collector.Down");
                    return false;
                } else {
                    if ("UP".equals(buildComp)) {
                        updateCollectionStatus(DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH, "Collector.Setting.Collector.Build_Mismatch.Need_Up");
                    } else {
                        updateCollectionStatus(DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH, "Collector.Setting.Collector.Build_Mismatch.Need_Down");
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception, including unboxing a null build number, counts as compatible so that
            // collection is not blocked.
            LOGGER.log(Level.INFO, "Error in BuildCompatibility check for collector ID ", collectorID);
            e.printStackTrace();
            return true;
        }
    }

    private void closeConnection(BufferedReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * This has a side effect: each call appends a "process" field, so calling it twice without
     * clearing params sends duplicates.
     */
    private String getRequestURL(String toFetch) {
        StringBuffer urlBuffer = new StringBuffer(baseURL);
        urlBuffer.append(servletUrl);
        params.add(new NVPair("process", toFetch));
        return urlBuffer.toString();
    }

    /**
     * Posts userName and accessKey to baseURL. Unknown or unreachable server errors mark the
     * managed server down and propagate to fetchData's catch. Unlike fetchData's tail, this
     * records success without the validity check and skips resetScpVariables.
     */
    private void login(String toFetch) throws Exception {
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        HTTPResponse rsp = null;
        try {
            rsp = hUtil.login(baseURL, userName, accessKey);
        } catch (DistributedSystemException.UnknownManagedServerException | DistributedSystemException.ManagedServerNotReachableException e) {
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
            throw e;
        }
        int responseCode = rsp.getStatusCode();
        if (responseCode != 200) {
            closeResponseStream(rsp);
            LOGGER.log(Level.INFO, "WARNING: ERROR WHILE reterving data from source ........ " + baseURL);
            updateCollectionStatus(0, "Collector.Setting.Problem.Retrieve");
            return;
        } else {
            String isLoginPage = rsp.getHeader("isLoginPage");
            if ("true".equals(isLoginPage)) {
                closeResponseStream(rsp);
                // The message is built from the localized text plus the URL, not passed as a
                // bundle key like the other calls.
                updateCollectionStatus(0, ">> " + rb.getString("Collector.Setting.Unable.Login") + " " + baseURL);
                return;
            } else {
            BufferedReader br1 = null;
            if (isMssql) {
                br1 = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
            } else {
                br1 = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
            }
            if (hUtil.isErrorCondition(rsp, br1, new Long(collectorID))) {
                try{
                    br1.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                return;
            }
            if (!buildCompatible) {
                buildCompatible = buildCompatibility(rsp);
                LOGGER.log(Level.INFO, "BuildCompatibility result for collector ID {0} is {1}", new Object[]{collectorID, buildCompatible});
                if (!buildCompatible) {
                    closeResponseStream(rsp);
                    DCManager.getInstance().updateCollectorStatus(new Long(collectorID), false);
                    return;
                }
            }
            processResponse(br1);
            closeConnection(br1);
            updateCollectionStatus(1, "Collector.Setting.Collection.Succ");
            }
        }
    }

    /**
     * Reads a line-based body. After "flowRate=Start", the next line is stored as the collector's
     * flow value, and it is null if the stream ends there. After "centralArchiveProcessing=Start",
     * the reader goes to processCentralArchive with the end marker; the base hook reads nothing,
     * so the following lines are scanned here. All other lines are skipped.
     */
    private void processResponse(BufferedReader br) throws Exception {
        String line = null;
        while ((line = br.readLine()) != null) {
            if ("flowRate=Start".equals(line)) {
                AdminServerUtil.getInstance().getFlowMap().put(new Long(collectorID), br.readLine());
            } else if ("centralArchiveProcessing=Start".equals(line)) {
                String end = "centralArchiveProcessing=Completed";
                processCentralArchive(br, end);
            }
        }
    }

    private void updateCollectionStatus(int status, String msg) {
        DCManager.getInstance().updateDataCollectionStatus(new Long(collectorID), status, msg);
    }

    /**
     * Returns -1 without contacting the collector when AdventNetLicense.xml is absent under
     * server.home/lib; otherwise it returns whatever code the managed server gives back.
     */
    private int applyLicense() {
        int responsecode = -1;
        String licenseFileLoc = System.getProperty("server.home")
                + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
        File licenseFile = new File(licenseFileLoc);
        if (!licenseFile.exists()) {
            LOGGER.log(Level.INFO, "WARNING: license file 'AdventNetLicense.xml' not exists in default location");
            return responsecode;
        } else {
            responsecode = DistributedSystemUtil.AdminServerUtil.applyLicenseInManagedServer(collectorID);
        }
        return responsecode;
    }

    /**
     * Empty hooks for subclasses. The base addSSHParams returns the URL unchanged, so the base
     * class does no archive, SSH or license work.
     */
    protected void resetLicenseManager() {}

    protected void processCentralArchive(BufferedReader br, String end) throws EnterpriseException {}

    protected String addSSHParams(String url) {
        return url;
    }

    protected void setCentralArchiveParams() {}

    protected void resetScpVariables() {}

    /**
     * Closing errors are only printed, so cleanup never changes the collection outcome.
     */
    private void closeResponseStream(HTTPResponse rsp) {
        try {
            rsp.getInputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
