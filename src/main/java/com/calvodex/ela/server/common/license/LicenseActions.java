/*
 * Applies license content to this product and runs the follow-up work after a license change. Each
 * upgrade entry point picks a product identity and decides whether the content is a combined
 * multi-product license. Under the write lock the code builds a LicenseManager, checks that its
 * license file exists, then validates the category and validity and applies the license on a
 * worker thread with a 20-second limit. After a successful apply it backs up the license files.
 * Failures reach callers as BaseStatusCode codes 8001 to 8004. collectLicenseDetails takes the
 * read lock, so it waits while an upgrade holds the write lock.
 */
package com.calvodex.ela.server.common.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.HostDBHandler;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.LicenseComponents.LicenseCategory;
import com.calvodex.ela.server.common.license.LicenseComponents.LicenseProductCategory;
import com.calvodex.ela.server.common.license.LicenseComponents.LicenseType;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.enterprise.dc.SyncUtil;
import com.calvodex.ela.server.logsource.datasource.config.CloudSourceLicenseHandler;
import com.calvodex.itsf.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

final class LicenseActions {

    /**
     * Fair lock: waiting threads acquire it roughly in arrival order. An upgrade holds the write
     * lock for its whole run, including up to MAX_DELAY seconds of waiting on validation.
     */
    private static final ReentrantReadWriteLock LICENSELOCK = new ReentrantReadWriteLock(true);
    private static final Logger LOGGER = Logger.getLogger(LicenseActions.class.getName());
    private static final long MAX_DELAY = 20; // in seconds

    public static boolean upgradeLicenseContentNewFromat(String licenseContent) throws BaseStatusCode {
        return upgrade(ProductsAndComponents.EVENTLOG_ANALYZER, licenseContent, false);
    }

    public static boolean upgradeLicenseContentOldFromat(String licenseContent) throws BaseStatusCode {
        return upgrade(ProductsAndComponents.OLD_EVENTLOG_ANALYZER, licenseContent, false);
    }

    public static boolean upgradeLicenseContentLog360Fromat(String licenseContent) throws BaseStatusCode {
        return upgrade(ProductsAndComponents.EVENTLOG_ANALYZER, licenseContent, true);
    }

    /**
     * Checked failures are mapped to status codes. Future.get wraps a BaseStatusCode thrown inside
     * validateAndApply in an ExecutionException, and rethrowing the cause brings the original code
     * back out.
     */
    private static boolean upgrade(ProductsAndComponents component, String licenseContent, boolean isMixedType) throws BaseStatusCode {
        try {
            if (isMixedType) {
                return upgradeFromMixedContent(component, licenseContent);
            }
            return upgradeFromContent(component, licenseContent);
        } catch (BaseStatusCode statuscode) {
            throw statuscode;
        } catch (Exception exp) {
            LOGGER.info("Exception occurred while trying to apply license details : " + exp.getMessage());
            try {
                // When there is no cause, as with the TimeoutException that Future.get raises,
                // throw null raises a NullPointerException. That is caught below, so a timeout
                // becomes code 8001.
                throw exp.getCause();
            } catch (BaseStatusCode code) {
                throw code;
            } catch (Throwable e) {
                throw BaseStatusCode.getBaseStatusCode(8001);
            }
        }
    }

    private static boolean upgradeFromContent(ProductsAndComponents identity, String content) throws Exception {
        boolean result = false;
        LICENSELOCK.writeLock().lock();
        try {
            LOGGER.log(Level.INFO, "ELA License : Going to upgrade ELA");
            LicenseManager licenseManager = new LicenseManager(identity.getProductName(), content);
            // The location reported by LicenseManager for this content must exist on disk.
            // Otherwise code 8002 is thrown before any validation runs.
            if (!new File(licenseManager.getLicenseFileLocation()).exists()) {
                throw BaseStatusCode.getBaseStatusCode(8002);
            }
            result = validateAndApply(licenseManager, MAX_DELAY);
            if (result) {
                // The backup is taken only after a successful apply.
                takeLicenseBackUpUsingReflection();
            }
        } finally {
            LICENSELOCK.writeLock().unlock();
        }
        return result;
    }

    /**
     * Extracts this product's component license from combined content first, and throws 8001 when
     * that component is absent. The extracted license then goes through the same file check,
     * validation and backup as upgradeFromContent.
     */
    private static boolean upgradeFromMixedContent(ProductsAndComponents identity, String content) throws Exception {
        boolean result = false;
        LICENSELOCK.writeLock().lock();
        try {
            String licenseContent = getLicenseFromMixedContent(identity, content);
            if (licenseContent == null) {
                LOGGER.log(Level.INFO, "Log360 License : ELA License is Not available!");
                throw BaseStatusCode.getBaseStatusCode(8001);
            } else {
                LOGGER.log(Level.INFO, "Log360 License : Ela License is available! Going to upgrade ELA");
                LicenseManager licenseManager = new LicenseManager(identity.getProductName(), licenseContent);
                if (!new File(licenseManager.getLicenseFileLocation()).exists()) {
                    throw BaseStatusCode.getBaseStatusCode(8002);
                }
                result = validateAndApply(licenseManager, MAX_DELAY);
                if (result) {
                    takeLicenseBackUpUsingReflection();
                }
            }
        } finally {
            LICENSELOCK.writeLock().unlock();
        }
        return result;
    }

    /**
     * Invokes copyLicenseFiles(String, String) through reflection, because it is declared
     * non-public on Wield's runtime class. getDeclaredMethod does not find inherited methods. Its
     * arguments are server.dir and server.dir/lib/AdventNetLicense.xml. Exceptions are only
     * printed, so a failed backup does not change the upgrade result.
     */
    public static void takeLicenseBackUpUsingReflection() {

        String mainHome = System.getProperty("server.dir");
        String licenseFileLocation = mainHome + File.separator + "lib" + File.separator + "AdventNetLicense.xml";

        try {
            Wield object = Wield.getInstance();
            Method dynamicMethod = ((Object) object).getClass().getDeclaredMethod("copyLicenseFiles", String.class, String.class);
            dynamicMethod.setAccessible(true);
            dynamicMethod.invoke(object, mainHome, licenseFileLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LicenseComponents.LicenseProductCategory getLicenseProductCategory() {
        if (DistributedSystemProperties.getInstance().isDistributedServer()) {
            return LicenseComponents.LicenseProductCategory.DISTRIBUTED;
        }
        return LicenseComponents.LicenseProductCategory.STANDALONE;
    }

    /**
     * Error code matching getLicenseProductCategory: 8004 when a distributed server rejects the
     * license, 8003 on a standalone one.
     */
    public static int getLicenseProductCategoryErrorCode() {
        if (DistributedSystemProperties.getInstance().isDistributedServer()) {
            return 8004;
        }
        return 8003;
    }

    /**
     * Only "Registered" licenses are checked. A DISTRIBUTED-category license is accepted on either
     * kind of server, and any other category must equal this server's own. For example, a
     * STANDALONE license on a distributed server gives 8004. A null license type or any other
     * Exception gives 8001.
     */
    private static void validateLicenseProductCategory(LicenseManager licenseManager) throws BaseStatusCode {
        try {
            LicenseXMLParser licenseXMLParser = new LicenseXMLParser(licenseManager.getLicenseFileLocation());
            String licenseType = licenseXMLParser.getLicenseType(licenseManager.getLicenseComponentName());
            if (licenseType == null) {
                LOGGER.log(Level.SEVERE, "License type is null. Invalid File !");
                throw BaseStatusCode.getBaseStatusCode(8001);
            }
            if (!licenseType.equals("Registered")) {
                return;
            }
            LicenseProductCategory licenseProductCategory = LicenseProductCategory.get(licenseXMLParser.getProductCategory(licenseManager.getLicenseComponentName()));
            if (licenseProductCategory != LicenseProductCategory.DISTRIBUTED && licenseProductCategory != getLicenseProductCategory()) {
                LOGGER.log(Level.SEVERE, "ELA License : " + getLicenseProductCategory() + " License is required !");
                throw BaseStatusCode.getBaseStatusCode(getLicenseProductCategoryErrorCode());
            }
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Invalid File !");
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(8001);
        }
    }

    /**
     * Runs on a new single-thread executor and waits at most timeLimit seconds. An invalid license
     * is thrown as 8001 inside the task and reaches upgrade wrapped in an ExecutionException.
     * Exceeding the limit raises a TimeoutException.
     */
    private static Boolean validateAndApply(LicenseManager licenseManager, long timeLimit) throws BaseStatusCode, Exception {
        return Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                validateLicenseProductCategory(licenseManager);
                if (licenseManager.isValidateLicense()) {
                    licenseManager.applyLicense();
                    return Boolean.TRUE;
                }
                LOGGER.log(Level.INFO, "ELA License : Invalid ELA License recived!");
                throw BaseStatusCode.getBaseStatusCode(8001);
            }
        }).get(timeLimit, TimeUnit.SECONDS);
    }

    /**
     * Returns null when the combined file has no component for this product, and the caller turns
     * that into 8001. Code 8002 is thrown when the location reported for the full content does not
     * exist.
     */
    private static String getLicenseFromMixedContent(ProductsAndComponents identity, String content) throws Exception {
        LicenseManager licenseManager = new LicenseManager(identity.getProductName(), content);
        if (!new File(licenseManager.getLicenseFileLocation()).exists()) {
            throw BaseStatusCode.getBaseStatusCode(8002);
        }
        LicenseXMLParser xmlParser = new LicenseXMLParser(licenseManager.getLicenseFileLocation());
        if (!xmlParser.isComponentPresent(identity.getProductName())) {
            return null;
        }
        return xmlParser.getComponentLicense(identity.getProductName());
    }

    @Deprecated
    public static boolean upgradeLog360License(String licensePath) {
        boolean upgradeStatus = false;
        try {
            String productName = ProductsAndComponents.EVENTLOG_ANALYZER.getProductName();
            LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
            if (!xmlParser.isComponentPresent(productName)) {
                return upgradeStatus;
            }
            LOGGER.log(Level.INFO, "Log360 License : Log License is available! Going to upgrade ELA");
            String elaLicense = xmlParser.getComponentLicense(productName);
            LicenseManager licenseManager = new LicenseManager(productName, elaLicense);
            return upgradeELALicense(licenseManager.getLicenseFileLocation());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error while applying Log360 license : " + e.getMessage());
        }
        return upgradeStatus;
    }

    @Deprecated
    public static boolean upgradeELALicense(String licensePath) {
        return upgradeUnsafeELALicense(licensePath);
    }

    @Deprecated
    private static boolean upgradeUnsafeELALicense(String licensePath) {
        Wield wield = Wield.getInstance();
        String productHome = System.getProperty("server.home");
        CMDClass cmd = new CMDClass();
        boolean success = false;
        Validation valid = Validation.getInstance();
        try {
            String user = (String) cmd.getUserList(licensePath).elementAt(0);
            LUtil.setISMP(true);
            success = wield.doValidation(productHome, user, licensePath, false, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        if (success) {
            valid.copyLicenseFile(productHome, licensePath);
            wield.validateInvoke("EventLog License", false); // No I18N
            wield.reloadXmlFile();
            return true;
        } else {
            wield.validateInvoke("EventLog License"); // NO I18N

            return false;
        }
    }

    /**
     * Runs in order: admin servers re-apply the license for sync, the service license state is
     * reset, non-distributed servers update cloud-source status, and hosts are synchronised when
     * publishLicenseStatus returns true. The delayed work is then queued at high priority, so this
     * method does not wait for it.
     */
    public static void postLicenseAction(LicenseType oldtype, LicenseType type, LicenseCategory category) {

        if (ServerDetailsBean.getInstance().isAdminServer()) {
            try {
                SyncUtil.getInstance().reApplyLicense();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EAService.getInstance().resetLicense();
        if (!ServerDetailsBean.getInstance().isDistributedServer()) {
            CloudSourceLicenseHandler.checkAndUpdateCloudSourcesStatus();
        }

        if (InheritedDeviceHandler.publishLicenseStatus()) {
            HostDBHandler.synchronizeNow("License Upgrade");
        }

        CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.HIGH) {

            @Override
            public void run() {
                try {
                    // The inner executor bounds the delayed work to 10 seconds. Any failure or
                    // timeout there is only printed.
                    Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            delayedLicensePostAction(oldtype, type, category);
                            return Boolean.TRUE;
                        }
                    }).get(10, TimeUnit.SECONDS);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

        });

    }

    /**
     * A change from TRIAL to REGISTERED in the PREMIUM category stores the current time, in the
     * calendar date format, as CorrelationEngine_Time and switches CorrelationEngine to Off. Any
     * non-PREMIUM category instead removes UsertoSelGroupType rows, passing a null Criteria to
     * both the fetch and the delete.
     */
    public static void delayedLicensePostAction(LicenseType oldtype, LicenseType type, LicenseCategory category) throws InterruptedException, ExecutionException, TimeoutException {
        if (LicenseType.TRIAL == oldtype && LicenseType.REGISTERED == type
            && LicenseCategory.PREMIUM == category) {
            SimpleDateFormat displayFormat = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
            Date today = new Date();
            String time_now = displayFormat.format(today.getTime());
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "CorrelationEngine_Time", time_now, true);
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "CorrelationEngine", "Off", true);
        }
        if (LicenseCategory.PREMIUM != category) {
            try {
                DataObject d = DataAccess.get("UsertoSelGroupType", (Criteria) null);
                d.deleteRows("UsertoSelGroupType", (Criteria) null);
                DataAccess.update(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The read lock lets many readers run together but blocks while an upgrade holds the write
     * lock.
     */
    public static JSONObject collectLicenseDetails() {
        JSONObject license_cache = null;
        LICENSELOCK.readLock().lock();
        try {
            license_cache = LicenseManager.getLicenseDetails();
        } finally {
            LICENSELOCK.readLock().unlock();
        }
        return license_cache;
    }

}
