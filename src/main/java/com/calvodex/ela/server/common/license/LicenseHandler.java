/*
 * Keeps one lazily created instance that caches the license details as a JSON object and answers
 * license questions by passing that cache to LicenseUtil: purchased limits, configured counts,
 * category, type, expiry and feature flags. The cache is loaded when the instance is built and is
 * refreshed by getLicenseCache once the 24-hour window from loadedTime has passed. After any
 * successful license upgrade it is also reloaded at once, after access caches are cleared, and
 * post-license actions then run with the old and new type. Configured-count getters mostly pass an
 * integer selector 0, 1 or 2 to LicenseUtil, giving all, NonELA and ELA variants.
 * getFormatedLicenseDetails combines these counts into a localized JSON summary for display.
 */
package com.calvodex.ela.server.common.license;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.enterprisedt.util.debug.Logger;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.util.TimeUtil;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the cached license details.
 */
public class LicenseHandler {

    /**
     * Created on the first getInstance call and never replaced afterwards. Reloads change only the
     * cache inside it.
     */
    private static LicenseHandler instance = null;

    private static final Logger LOGGER = Logger.getLogger(LicenseHandler.class.getName());

    /**
     * Holds whatever LicenseActions.collectLicenseDetails returned on the last load. Every
     * LicenseUtil lookup in this class reads it through getLicenseCache, so each lookup can first
     * trigger the timed refresh.
     */
    private JSONObject license_cache = null;

    /**
     * Anchor for the refresh window. It starts at TimeUtil.getStartOfDayTimeStamp() and is reset
     * to that value only by a timed refresh. Explicit reloads and license upgrades do not move it.
     */
    private long loadedTime = TimeUtil.getStartOfDayTimeStamp();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. With loadedTime T, the first getLicenseCache call after
     * T + 86,400,000 reloads the cache.
     */
    private long timeOut = 24 * 60 * 60 * 1000; // in milliseconds

    /**
     * Memoized result of isAdvanceThreatAnalyticsEnabled. Null means "not computed yet". Every
     * cache load resets it to null so the next query recomputes it from the fresh cache.
     */
    private Boolean cachedIsATAEnabled = null;

    /**
     * Category list passed to getConfiguredSourceCount_reverse by the non-categorized device
     * counters, together with the 0, 1 and 2 selectors.
     */
    private static final DeviceCategory[] NONCATEGORIZED_CONDN = {DeviceCategory.WINDOWS};
    /**
     * Category list passed with selector 2 to getConfiguredSourceCount_reverse when counting
     * configured ELA log sources.
     */
    private static final DeviceCategory[] CLOUD_DEVICE_CATEGORIES = {DeviceCategory.AWS,DeviceCategory.SALESFORCE};

    /**
     * Instantiates the license handler.
     */
    private LicenseHandler() {
        // The cache is filled before the instance is published, so the first getInstance caller
        // never sees a null cache slot unless collectLicenseDetails itself returns null.
        initializeLicenseCache();
        LOGGER.info("License Manager Initialized");
    }

    /**
     * Synchronized so that concurrent first callers cannot each run the constructor and load the
     * license twice.
     */
    public static synchronized LicenseHandler getInstance() {
        if (instance == null) {
            instance = new LicenseHandler();
        }
        return instance;
    }

    /**
     * Reloads the license cache.
     *
     * @return the boolean
     */
    public boolean reLoadLicenseCache() {
        // Reloads unconditionally and always returns true. loadedTime is not moved, so the next
        // timed refresh still counts from the old anchor.
        return initializeLicenseCache();
    }

    /**
     * Inits the license cache.
     *
     * @return true, if successful
     */
    private boolean initializeLicenseCache() {
        // Replaces the whole cache object instead of editing it, so callers holding the old
        // JSONObject keep the old values.
        license_cache = LicenseActions.collectLicenseDetails();
        // Forces isAdvanceThreatAnalyticsEnabled to recompute from the newly loaded cache rather
        // than return a value from the previous license.
        cachedIsATAEnabled = null;
        return true;
    }

    /**
     * Gets the license cache.
     *
     * @return the license cache
     */
    public JSONObject getLicenseCache() {

        // Strict less-than: at exactly loadedTime + timeOut no refresh happens yet. Only a call
        // after that instant reloads.
        if (loadedTime + timeOut < System.currentTimeMillis()) {
            initializeLicenseCache();
            // The anchor is reset to the start-of-day timestamp rather than to the current time.
            // The next refresh is therefore measured from that timestamp, not from this call.
            loadedTime = TimeUtil.getStartOfDayTimeStamp();
        }

        return license_cache;
    }

    /**
     * The three upgrade entry points differ only in which LicenseActions parser they use. All of
     * them route a successful result through handleLicenseCache, and they propagate BaseStatusCode
     * from the parser unchanged.
     */
    public boolean upgradeLicenseContentNewFromat(String licenseContent) throws BaseStatusCode {
        return handleLicenseCache(LicenseActions.upgradeLicenseContentNewFromat(licenseContent));
    }

    public boolean upgradeLicenseContentOldFromat(String licenseContent) throws BaseStatusCode {
        return handleLicenseCache(LicenseActions.upgradeLicenseContentOldFromat(licenseContent));
    }

    public boolean upgradeLicenseContentLog360Fromat(String licenseContent) throws BaseStatusCode {
        return handleLicenseCache(LicenseActions.upgradeLicenseContentLog360Fromat(licenseContent));
    }

    /**
     * Applies the license file at the given path, trying the ELA license first
     * and the Log360 license if that fails.
     *
     * @param licensePath The uploaded license file path
     * @return true/false
     */
    @Deprecated
    public boolean applyLicense(String licensePath) {
        // The ELA path is tried first. Its own handleLicenseCache call already reloads the cache
        // when it succeeds.
        boolean status = applyELALicense(licensePath);
        if (!status) {
            // Reached only when the ELA path reported false. The result of the second path is
            // returned as is.
            return applyLog360License(licensePath);
        }
        return handleLicenseCache(status);
    }

    @Deprecated
    public boolean applyLog360License(String licensePath) {
        return handleLicenseCache(LicenseActions.upgradeLog360License(licensePath));
    }

    @Deprecated
    public boolean applyELALicense(String licensePath) {
        return handleLicenseCache(LicenseActions.upgradeELALicense(licensePath));
    }

    private boolean handleLicenseCache(boolean status) {
        if (status) {

            // Captured before the reload because postLicenseAction needs both the previous and the
            // new license type. Reading it after initializeLicenseCache would give the new type
            // twice.
            LicenseComponents.LicenseType oldType = this.getLicenseType();

            // Cleared before the new license is loaded, so access data built under the old license
            // is discarded.
            UserAccessResource.removeAllCache();

            // Reloads immediately, so the getLicenseType and getLicenseCategory calls below read
            // the new license.
            initializeLicenseCache();

            try {
                // Any exception here is printed and swallowed. The caller still gets true because
                // the license itself was applied.
                LicenseActions.postLicenseAction(oldType, this.getLicenseType(), this.getLicenseCategory());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        if (status) {
            // Runs only on success and after the post-license actions, whether or not those
            // actions threw.
            ForcePasswordResetUtil.sendPasswordChangeMailAlert();
        }

        return status;
    }

    public int getnoOfLogSources() throws JSONException {
        return LicenseUtil.getnoOfLogSources(this.getLicenseCache());
    }

    /**
     * Selector 0 is the all-sources count used across this class. With the flag set, configured
     * applications are added on top, for example 12 sources + 3 applications = 15.
     */
    public int getnoOfConfiguredLogSources(boolean isApplicationIncluded) {
        if (isApplicationIncluded) {
            return LicenseUtil.getConfiguredSourceCount(0) + getConfiguredApplications();
        } else {
            return LicenseUtil.getConfiguredSourceCount(0);
        }
    }

    /**
     * Selector 2 with the cloud category list. The flag adds getConfiguredApplications the same
     * way as the other log-source counters.
     */
    public int getnoOfConfiguredELALogSources(boolean isApplicationIncluded) {
        if (isApplicationIncluded) {
            return LicenseUtil.getConfiguredSourceCount_reverse(2, CLOUD_DEVICE_CATEGORIES) + getConfiguredApplications();
        } else {
            return LicenseUtil.getConfiguredSourceCount_reverse(2, CLOUD_DEVICE_CATEGORIES);
        }
    }

    /**
     * Selector 1, with optional applications added. The JSONException in the signature is
     * declared, but nothing in this body throws it directly.
     */
    public int getnoOfConfiguredNonELALogSources(boolean isApplicationIncluded) throws JSONException {
        if (isApplicationIncluded) {
            return LicenseUtil.getConfiguredSourceCount(1) + getConfiguredApplications();
        } else {
            return LicenseUtil.getConfiguredSourceCount(1);
        }
    }

    /**
     * The boolean passed to getnoOfDeviceFromLicense chooses the variant that includes
     * applications (true). getnoOfDevicesExcludingAPP passes false for the other variant.
     */
    public int getnoOfDevices() throws JSONException {
        return LicenseUtil.getnoOfDeviceFromLicense(this.getLicenseCache(), true);
    }

    /**
     * The three getters here and the three "ExcludingAPP" ones differ only in the selector (0 all,
     * 1 NonELA, 2 ELA) and in the include-applications flag.
     */
    public int getConfiguredDevices() {
        return LicenseUtil.getConfiguredDeviceSourceCount(0, true);
    }

    public int getConfiguredELADevices() {
        return LicenseUtil.getConfiguredDeviceSourceCount(2, true);
    }

    public int getConfiguredNonELADevices() {
        return LicenseUtil.getConfiguredDeviceSourceCount(1, true);
    }

    public int getnoOfDevicesExcludingAPP() throws JSONException {
        return LicenseUtil.getnoOfDeviceFromLicense(this.getLicenseCache(), false);
    }

    public int getConfiguredDevicesExcludingAPP() {
        return LicenseUtil.getConfiguredDeviceSourceCount(0, false);
    }

    public int getConfiguredELADevicesExcludingAPP() {
        return LicenseUtil.getConfiguredDeviceSourceCount(2, false);
    }

    public int getConfiguredNonELADevicesExcludingAPP() {
        return LicenseUtil.getConfiguredDeviceSourceCount(1, false);
    }

    public int getnoOfApplications() throws JSONException {
        return LicenseUtil.getnoOfApplications(this.getLicenseCache());
    }

    /**
     * How applications are counted depends on the license version read from the cache, so the same
     * setup can give different totals under different licenses.
     */
    public int getConfiguredApplications() {
        LicenseUtil.TempLicenseVersion version = LicenseUtil.getLicenseVersion(this.getLicenseCache());
        // When isLicenseGreater holds for VERSION7, or the version is exactly VERSION5,
        // applications and add-ons are counted.
        if (LicenseUtil.TempLicenseVersion.isLicenseGreater(version, LicenseUtil.TempLicenseVersion.VERSION7) || (version == LicenseUtil.TempLicenseVersion.VERSION5)) {
            return LicenseUtil.getConfiguredApplications() + LicenseUtil.getConfiguredAddons();
        } else if (version == LicenseUtil.TempLicenseVersion.VERSION6) {
            // VERSION6 counts SQL applications on top of applications and add-ons.
            return LicenseUtil.getConfiguredApplications() + LicenseUtil.getConfiguredAddons() + LicenseUtil.getConfiguredSQLApplications();
        } else {
            // For every other version, IIS applications count at half weight with integer
            // division. For example, 10 applications + 5 IIS + 2 SQL gives 10 + 5/2 + 2 = 10 + 2 +
            // 2 = 14.
            return LicenseUtil.getConfiguredApplications() + (LicenseUtil.getConfiguredIISApplications() / 2) + LicenseUtil.getConfiguredSQLApplications();
        }
    }

    public int getnoOfSQLServer() throws JSONException {
        return LicenseUtil.getnoOfSQLServers(this.getLicenseCache());
    }

    /**
     * SQL servers count only under the same version rule as the application count. Any other
     * version reports 0 configured, whatever is actually set up.
     */
    public int getConfiguredSQLServers() {
        LicenseUtil.TempLicenseVersion version = LicenseUtil.getLicenseVersion(this.getLicenseCache());
        if (LicenseUtil.TempLicenseVersion.isLicenseGreater(version, LicenseUtil.TempLicenseVersion.VERSION7) || (version == LicenseUtil.TempLicenseVersion.VERSION5)) {
            return LicenseUtil.getConfiguredSQLServers();
        } else {
            return 0;
        }
    }

    public int getnoOfLinuxFIMServers() throws JSONException {
        return LicenseUtil.getnoOfLinuxFIMServers(this.getLicenseCache());
    }

    public int getnoOfWindowsFIMServers() throws JSONException {
        return LicenseUtil.getnoOfWindowsFIMServers(this.getLicenseCache());
    }

    public int getConfiguredLinuxFIMServers() {
        LicenseUtil.getLicenseVersion(this.getLicenseCache());
        return LicenseUtil.getConfiguredLinuxFIMServers();
    }

    public int getConfiguredWindowsFIMServers() {
        return LicenseUtil.getConfiguredWindowsFIMServers();
    }

    public int getnoOfSites() throws JSONException {
        return LicenseUtil.getnoOfSites(this.getLicenseCache());
    }

    /**
     * Sites count only when isLicenseGreater holds for VERSION5. Otherwise the result is 0.
     */
    public int getConfiguredSites() {
        LicenseUtil.TempLicenseVersion version = LicenseUtil.getLicenseVersion(this.getLicenseCache());
        if (LicenseUtil.TempLicenseVersion.isLicenseGreater(version, LicenseUtil.TempLicenseVersion.VERSION5)) {
            return LicenseUtil.getConfiguredSites();
        } else {
            return 0;
        }
    }

    public int getnoOfWindowsServerDevices() throws JSONException {
        return LicenseUtil.getnoOfWindowsServerDevices(this.getLicenseCache());
    }

    public int getConfiguredWindowsServerDevices() {
        return LicenseUtil.getConfiguredWindowsServers(0);
    }

    public int getConfiguredELAWindowsServerDevices() {
        return LicenseUtil.getConfiguredWindowsServers(2);
    }

    public int getConfiguredNonELAWindowsServerDevices() {
        return LicenseUtil.getConfiguredWindowsServers(1);
    }

    /**
     * Trial returns Integer.MAX_VALUE, so any comparison against it passes. The free edition is
     * capped at 5. Other categories use the purchased Windows server count from the license.
     */
    public int getnoOfWindowsServerDevicesForADAP() throws JSONException {
        LicenseComponents.LicenseCategory category = this.getLicenseCategory();
        if (category == LicenseComponents.LicenseCategory.TRIAL) {
            return Integer.MAX_VALUE;
        } else if (category == LicenseComponents.LicenseCategory.FREEEDITION) {
            return 5;
        } else {
            return this.getnoOfWindowsServerDevices();
        }
    }

    /**
     * Same category rule as the server limit above (trial unlimited, free capped at 5), applied to
     * Windows workstations.
     */
    public int getnoOfWindowsWorkstationDevicesForADAP() throws JSONException {
        LicenseComponents.LicenseCategory category = this.getLicenseCategory();
        if (category == LicenseComponents.LicenseCategory.TRIAL) {
            return Integer.MAX_VALUE;
        } else if (category == LicenseComponents.LicenseCategory.FREEEDITION) {
            return 5;
        } else {
            return this.getnoOfWindowsWorkstations();
        }
    }

    public int getnoOfWindowsWorkstations() throws JSONException {
        return LicenseUtil.getnoOfWindowsWorkstations(this.getLicenseCache());
    }

    public int getConfiguredWindowsWorkstations() {
        return LicenseUtil.getConfigureWindowsWorkstations(0);
    }

    public int getConfiguredELAWindowsWorkstations() {
        return LicenseUtil.getConfigureWindowsWorkstations(2);
    }

    public int getConfiguredNonELAWindowsWorkstations() {
        return LicenseUtil.getConfigureWindowsWorkstations(1);
    }

    /**
     * Purchased count read from the license. The configured counterparts below pass
     * NONCATEGORIZED_CONDN with selectors 0, 2 and 1.
     */
    public int getnoOfNonCategorizedDevices() throws JSONException {
        return LicenseUtil.getnoOfNonCategorizedDevices(this.getLicenseCache());
    }

    public int getConfiguredNonCategorizedDevices() {
        return LicenseUtil.getConfiguredSourceCount_reverse(0, NONCATEGORIZED_CONDN);
    }

    public int getConfiguredNonCategorizedELADevices() {
        return LicenseUtil.getConfiguredSourceCount_reverse(2, NONCATEGORIZED_CONDN);
    }

    public int getConfiguredNonCategorizedNonELADevices() {
        return LicenseUtil.getConfiguredSourceCount_reverse(1, NONCATEGORIZED_CONDN);
    }

    /**
     * Falls back to Integer.MAX_VALUE when the cached license cannot be read as JSON. A broken
     * cache therefore acts as an unlimited log-source limit rather than blocking.
     */
    public int getTotalLicensesForOldCheck() {
        try {
            return getnoOfLogSources();
        } catch (JSONException e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }

    public int getTotalConfiguredELADevice() {
        return getnoOfConfiguredELALogSources(false);
    }

    public int getTotalConfiguredNonELADevices() {
        return getConfiguredSyncedDevice();
    }

    public int getTotalConfiguredWorksStationELADevice() {
        return getConfiguredELAWindowsWorkstations();
    }

    public int getTotalConfiguredELAApplicationDevice() {
        return getConfiguredApplications();
    }

    /**
     * The licensed total is the ELA log sources without applications, plus the version-dependent
     * application count, plus Linux FIM servers. For example, 20 + 4 + 1 = 25.
     */
    public int getTotalConfiguredLicensedLogSources() {
        return getTotalConfiguredELADevice() + getTotalConfiguredELAApplicationDevice() + getConfiguredLinuxFIMServers();
    }

    public int getConfiguredWindowsDevices() {
        return LicenseUtil.getConfiguredSourceCount(0, DeviceCategory.WINDOWS);
    }

    public int getConfiguredELAWindowsDevices() {
        return LicenseUtil.getConfiguredSourceCount(2, DeviceCategory.WINDOWS);
    }

    public int getConfiguredNonELAWindowsDevices() {
        return LicenseUtil.getConfiguredSourceCount(1, DeviceCategory.WINDOWS);
    }

    public int getConfiguredSyncedDevice() {
        return LicenseUtil.getConfiguredSourceCount(1);
    }

    /**
     * Selector 0 over the unknown category and the two extended-application categories combined.
     */
    public int getConfiguredUnknownDevices() {
        return LicenseUtil.getConfiguredSourceCount(0, DeviceCategory.UNKNOWN, DeviceCategory.EXTENDED_APPL_WINDOWS, DeviceCategory.EXTENDED_APPL_SYSLOG);
    }

    /**
     * Looks the raw type value up through LicenseComponents.LicenseType.get. Each call reads the
     * cache through getLicenseCache and may trigger the timed refresh.
     */
    public LicenseComponents.LicenseType getLicenseType() {
        return LicenseComponents.LicenseType.get(LicenseUtil.getLicenseType(this.getLicenseCache()));
    }

    public LicenseComponents.LicenseCategory getLicenseCategory() {
        return LicenseComponents.LicenseCategory.get(LicenseUtil.getLicenseCategory(this.getLicenseCache()));
    }

    public String getLicensedCompany() throws JSONException {
        return LicenseUtil.getCompanyName(this.getLicenseCache());
    }

    public Date getExpiryDate() throws JSONException {
        return LicenseUtil.getLicenseExpiryDate(this.getLicenseCache());
    }

    public String getExpiryDateString() throws JSONException {
        return LicenseUtil.getLicenseExpiryDateString(this.getLicenseCache());
    }

    public Date getAMSExpiryDate() throws JSONException {
        return LicenseUtil.getAMSExpiryDate(this.getLicenseCache());
    }

    public String getAMSExpiryDateString() throws JSONException {
        return LicenseUtil.getAMSExpiryDateString(this.getLicenseCache());
    }

    /**
     * Result: 365 for a "never" expiry, -1 when the license gives no day count, and otherwise the
     * stored count parsed as an integer.
     */
    public int getRemainingDays() throws JSONException {
        String expiryDate = this.getExpiryDateString();
        // Compared without regard to case, so "Never" and "NEVER" also return the fixed 365.
        if (expiryDate != null && expiryDate.equalsIgnoreCase("never")) {
            return 365;
        }

        String days = LicenseUtil.getNumberOfDays(this.getLicenseCache());
        // A missing day count gives -1, which lets callers tell "unknown" apart from 0 remaining
        // days.
        if (days == null) {
            return -1;
        }
        // Integer.valueOf throws NumberFormatException if the stored string is not a plain
        // integer. Nothing here catches that.
        return Integer.valueOf(days);
    }

    public boolean isADServerReportsEnabled() throws JSONException {
        return LicenseUtil.isADReportsEnabled(this.getLicenseCache());
    }

    /**
     * Trial gets the same premium access as a premium license. The category is read twice, and
     * each read may reload the cache.
     */
    public boolean isPremiumFeaturesAllowed() {
        return this.getLicenseCategory() == LicenseComponents.LicenseCategory.PREMIUM || this.getLicenseCategory() == LicenseComponents.LicenseCategory.TRIAL;
    }

    /**
     * Uses the memo unless the window has expired or the memo is null. When the window has
     * expired, the getLicenseCache call below refreshes the cache and clears the memo first, and
     * the assignment then stores the fresh value.
     */
    public boolean isAdvanceThreatAnalyticsEnabled() throws JSONException {
        if (loadedTime + timeOut < System.currentTimeMillis() || null == cachedIsATAEnabled) {
            cachedIsATAEnabled = LicenseUtil.isAdvanceThreatAnalyticsEnabled(this.getLicenseCache());
        }

        return cachedIsATAEnabled;
    }

    public String getLicenseID() throws JSONException {
        return LicenseUtil.getLicenseId(this.getLicenseCache());
    }

    /**
     * Two independent try blocks fill the result: components first, then header fields. A failure
     * in one block is printed and leaves only that block's keys missing. Inside each block, the
     * keys after the failing step are the ones missing.
     */
    public JSONObject getFormatedLicenseDetails(Locale locale) {
        JSONObject licenseDetails = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        // Read outside both try blocks, so an exception from getLicenseVersion escapes the method
        // instead of being swallowed.
        LicenseUtil.TempLicenseVersion version = LicenseUtil.getLicenseVersion(this.getLicenseCache());
        try {

            LicenseComponents.LicenseCategory license = this.getLicenseCategory();

            JSONArray array = new JSONArray();
            // Trial lists every component with unlimited purchase counts and also includes cloud
            // accounts, so it shows the widest set of rows.
            if (license == LicenseComponents.LicenseCategory.TRIAL) {
                array.put(getWindowsServerProperty(bundle, locale, true));
                array.put(getNewFormattedDeviceProperty(bundle, locale, true));
                array.put(getApplicationDetailsProperty(bundle, locale, true));
                array.put(getWindowsWorkstationProperty(bundle, locale, true));
                array.put(getSiteDetailsProperty(bundle, locale, true));
                array.put(getSQLDetailsProperty(bundle, locale, true));
                array.put(getLinuxFIMDetailsProperty(bundle, locale, true));
                array.put(getWindowsFIMDetailsProperty(bundle, locale, true));
                array.put(getCloudAccountDetailsProperty(bundle, locale));
                array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
            } else if (license == LicenseComponents.LicenseCategory.FREEEDITION) {
                array.put(getLogSourceProperty(bundle, locale, true));
            } else {
                // For paid licenses the rows depend on the license version. If version were null,
                // switching on it would throw NullPointerException, and the catch would leave
                // COMPONENTS out.
                switch(version) {
                case VERSION1:
                    array.put(getLogSourceProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION2:
                    array.put(getDeviceProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION3:
                    array.put(getDeviceProperty(bundle, locale, true));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION4:
                    array.put(getWindowsServerProperty(bundle, locale, false));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, false));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                // VERSION5 is the only paid version that passes true to the builders, so its
                // purchased counts are Integer.MAX_VALUE, as in trial.
                case VERSION5:
                    array.put(getWindowsServerProperty(bundle, locale, true));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, true));
                    array.put(getApplicationDetailsProperty(bundle, locale, true));
                    array.put(getWindowsWorkstationProperty(bundle, locale, true));
                    array.put(getSiteDetailsProperty(bundle, locale, true));
                    array.put(getSQLDetailsProperty(bundle, locale, true));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, true));
                    array.put(getWindowsFIMDetailsProperty(bundle, locale, true));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION6:
                    array.put(getWindowsServerProperty(bundle, locale, false));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, false));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getSiteDetailsProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION7:
                    array.put(getWindowsServerProperty(bundle, locale, false));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, false));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getSiteDetailsProperty(bundle, locale, false));
                    array.put(getSQLDetailsProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION8:
                    array.put(getWindowsServerProperty(bundle, locale, false));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, false));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getSiteDetailsProperty(bundle, locale, false));
                    array.put(getSQLDetailsProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getCloudAccountDetailsProperty(bundle, locale));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                case VERSION9:
                    array.put(getWindowsServerProperty(bundle, locale, false));
                    array.put(getNewFormattedDeviceProperty(bundle, locale, false));
                    array.put(getApplicationDetailsProperty(bundle, locale, false));
                    array.put(getWindowsWorkstationProperty(bundle, locale, false));
                    array.put(getSiteDetailsProperty(bundle, locale, false));
                    array.put(getSQLDetailsProperty(bundle, locale, false));
                    array.put(getLinuxFIMDetailsProperty(bundle, locale, false));
                    array.put(getWindowsFIMDetailsProperty(bundle, locale, false));
                    array.put(getCloudAccountDetailsProperty(bundle, locale));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                   // Any version without its own case falls back to the single log-source layout,
                   // with limits from the license.
                   default:
                    array.put(getLogSourceProperty(bundle, locale, false));
                    array.put(getAdvancedThreatAnalyticDetailsProperty(bundle, locale));
                    break;
                }
            }
            // Added only if every row above was built without an exception reaching this block.
            licenseDetails.put("COMPONENTS", array);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            ServerDetailsBean bean = ServerDetailsBean.getInstance();

            LicenseComponents.LicenseCategory category = this.getLicenseCategory();

            licenseDetails.put("TYPE", bundle.getString(locale, category.getCategoryName()));
            licenseDetails.put("LICENSED_TO", this.getLicensedCompany());

            String expiryDate = this.getExpiryDateString();

            // The free edition shows a fixed "never" and skips the date conversion, the remaining
            // days and the support type entirely.
            if (LicenseComponents.LicenseCategory.FREEEDITION == category) {
                licenseDetails.put("EXPIRY_DATE", "never");
            } else {

                JSONObject dateTimeFormat = DateFormatUtil.getDateAndTimeFormats();

                // The AMS expiry is shown only when the license itself never expires, giving the
                // user a date to show in its place.
                if ((expiryDate != null && expiryDate.equalsIgnoreCase("NEVER"))) {
                    licenseDetails.put("AMS_EXPIRY_DATE", this.getAMSExpiryDateString());
                }

                // Converts the stored expiry string from the license expiry format to the locale's
                // "date" pattern. When that pattern is absent, null is passed as the target
                // format.
                licenseDetails.put("EXPIRY_DATE", DateFormatUtil.convertToFormat(expiryDate, DateFormatUtil.getLicenseExpiryDateFormat(), dateTimeFormat.optString("date", null)));
                licenseDetails.put("REMAININGDAYS", this.getRemainingDays());
                licenseDetails.put("SUPPORT_TYPE",LicenseUtil.getSupportType(this.getLicenseCache()));
            }

            licenseDetails.put("PRODUCT_NAME", bean.getProductName());
            licenseDetails.put("PRODUCT_VERSION", bean.getProductVersion());
            licenseDetails.put("PRODUCT_BUILD_NUMBER", bean.getProductbuildNumber());
            licenseDetails.put("ISADAPALLOWED", CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName()));
            // The customer-details flag is true only for categories that are neither free nor
            // trial.
            licenseDetails.put("ISCXDETAILSALLOWED", (LicenseComponents.LicenseCategory.FREEEDITION != category) && (category != LicenseComponents.LicenseCategory.TRIAL));
            // Limits are marked as applying only when the numbers are real. This is false for
            // trial and VERSION5, the two cases whose rows use Integer.MAX_VALUE as the purchased
            // count.
            licenseDetails.put("ISLIMITALLOWED", (LicenseComponents.LicenseCategory.TRIAL != category) && (version != LicenseUtil.TempLicenseVersion.VERSION5));
            licenseDetails.put("ADVANCEDTHREATANALYTICS", ThreatIntegrationDataHandler.isPluginAvailable());

        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return licenseDetails;
    }

    /**
     * The VALUE is a localized "Enabled" or "Disabled" string, based on the memoized flag. On an
     * exception, the partly filled object is still returned.
     */
    private JSONObject getAdvancedThreatAnalyticDetailsProperty(ProductBundle productBundle, Locale locale) {
        JSONObject detailsProperty = new JSONObject();
        try {
            detailsProperty.put("TEXT", productBundle.getString(locale, "ADVANCED_THREAT_ANALYTICS"));
            detailsProperty.put("VALUE", this.isAdvanceThreatAnalyticsEnabled() ? productBundle.getString(locale, "Enabled") : productBundle.getString(locale, "Disabled"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return detailsProperty;

    }

    /**
     * Each row builder returns an object with TEXT, PURCHASED, INUSE and ADAP. Exceptions are
     * printed and the object is returned with only the keys set before the failure.
     */
    private JSONObject getLogSourceProperty(ProductBundle bundle, Locale locale, boolean isFree) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.logsources"));
            if (isFree) {
                details.put("PURCHASED", LicenseUtil.getFreeEditionLogsource());
            } else {
                details.put("PURCHASED", this.getnoOfLogSources());
            }
            // In-use is the sum of ELA log sources without applications, applications, sites, SQL
            // servers, Linux FIM servers and Windows FIM servers. Several of these addends are
            // themselves 0 for some license versions.
            details.put("INUSE", this.getnoOfConfiguredELALogSources(false) + this.getConfiguredApplications() + this.getConfiguredSites() + this.getConfiguredSQLServers() + this.getConfiguredLinuxFIMServers() + this.getConfiguredWindowsFIMServers());
            details.put("ADAP", this.getnoOfConfiguredNonELALogSources(false));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    /**
     * The flag picks the license device count that excludes applications, along with the matching
     * ELA in-use count. In both branches ADAP comes from the ExcludingAPP NonELA count.
     */
    private JSONObject getDeviceProperty(ProductBundle bundle, Locale locale, boolean isExcludingAPP) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.devices"));
            if (isExcludingAPP) {
                details.put("PURCHASED", this.getnoOfDevicesExcludingAPP());
                details.put("INUSE", this.getConfiguredELADevicesExcludingAPP());
                details.put("ADAP", this.getConfiguredNonELADevicesExcludingAPP());
            } else {
                details.put("PURCHASED", this.getnoOfDevices());
                details.put("INUSE", this.getConfiguredELADevices());
                details.put("ADAP", this.getConfiguredNonELADevicesExcludingAPP());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getNewFormattedDeviceProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.devices"));
            if (isUnlimited) {
                // Integer.MAX_VALUE (2147483647) stands for no purchase limit in the builders that
                // take an isUnlimited flag.
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfNonCategorizedDevices());
            }
            details.put("INUSE", this.getConfiguredNonCategorizedELADevices());
            details.put("ADAP", this.getConfiguredNonCategorizedNonELADevices());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getWindowsServerProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.windowsservers"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfWindowsServerDevices());
            }
            details.put("INUSE", this.getConfiguredELAWindowsServerDevices());
            details.put("ADAP", this.getConfiguredNonELAWindowsServerDevices());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getApplicationDetailsProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.applications"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfApplications());
            }
            details.put("INUSE", this.getConfiguredApplications());
            // Application, SQL, FIM, site and cloud rows always report 0 under ADAP, because no
            // NonELA count is kept for them.
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getSQLDetailsProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.sql.servers"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfSQLServer());
            }
            details.put("INUSE", this.getConfiguredSQLServers());
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getLinuxFIMDetailsProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.linuxfim.servers"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfLinuxFIMServers());
            }
            details.put("INUSE", this.getConfiguredLinuxFIMServers());
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getWindowsFIMDetailsProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.windowsfim.servers"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfWindowsFIMServers());
            }
            details.put("INUSE", this.getConfiguredWindowsFIMServers());
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }
    
    /**
     * This builder has no unlimited flag, so even trial shows the cloud account count from the
     * license as the purchased value.
     */
    private JSONObject getCloudAccountDetailsProperty(ProductBundle bundle, Locale locale) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.cloudaudit.accounts"));
            
            details.put("PURCHASED", getNoOfCloudAccounts());
            
            details.put("INUSE", getConfiguredCloudAccounts());
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }
    
    /**
     * Counts configured data sources whose format is one of LogFormats.CLOUD_ACCOUNT_TYPES.
     */
    private int getConfiguredCloudAccounts() {

        return LicenseUtil.getConfiguredDataSources(LogFormats.CLOUD_ACCOUNT_TYPES);

    }

    private JSONObject getSiteDetailsProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.iis.sites"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfSites());
            }
            details.put("INUSE", this.getConfiguredSites());
            details.put("ADAP", 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    private JSONObject getWindowsWorkstationProperty(ProductBundle bundle, Locale locale, boolean isUnlimited) {
        JSONObject details = new JSONObject();
        try {
            details.put("TEXT", bundle.getString(locale, "ela.statuscode.displaytext.license.component.count.windowsworkstations"));
            if (isUnlimited) {
                details.put("PURCHASED", Integer.MAX_VALUE);
            } else {
                details.put("PURCHASED", this.getnoOfWindowsWorkstations());
            }
            details.put("INUSE", this.getConfiguredELAWindowsWorkstations());
            details.put("ADAP", this.getConfiguredNonELAWindowsWorkstations());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return details;
    }

    
    /**
     * Both values are read before the category check. Trial then overrides them to 3 accounts and
     * 3 S3 sources, and free to 0 and 0. Other categories keep the license account count and the
     * configured S3 property value.
     */
    public JSONObject getCloudSourcesLicenseDetails() {
      
        int accounts = this.getNoOfCloudAccounts();
        // This is parsed even when the category will override it. A bad property value therefore
        // throws out of this method for trial and free licenses too.
        int s3 = this.getNoOfS3Sources();
        
        LicenseComponents.LicenseCategory category = this.getLicenseCategory();
        
        if (category == LicenseComponents.LicenseCategory.TRIAL) {
            accounts = 3;
            s3 = 3;
        } else if (category == LicenseComponents.LicenseCategory.FREEEDITION) {
            accounts = 0;
            s3 = 0;
        } 
           
        JSONObject details = new JSONObject();
        details.put("ACCOUNTS", accounts);
        details.put("S3", s3);
        return details;
        
    }
    
    public int getNoOfCloudAccounts() throws JSONException{
        return LicenseUtil.getNoOfCloudAccounts(this.getLicenseCache());
    }
    
    /**
     * The S3 limit comes from the "NumberOfCloudFileStorage" property rather than from the license
     * cache.
     */
    public int getNoOfS3Sources() throws JSONException{
        // Integer.parseInt throws NumberFormatException when the property is null or not a plain
        // integer. That exception is not caught here.
        return Integer.parseInt(PropertyHandler.getInstance().getStringValue("NumberOfCloudFileStorage"));
    }
    
}
