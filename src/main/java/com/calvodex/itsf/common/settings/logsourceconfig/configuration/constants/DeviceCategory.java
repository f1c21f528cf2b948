/*
 * Defines a fixed set of log source categories as shared static instances, each holding a display
 * name and an icon path, and maps each one to its configuration handler, default device group and
 * default log format. Categories are compared by name alone. getCategory turns a name into a
 * constant. A name with no built-in case becomes a new CustomDeviceCategory if LogFormatUtil
 * reports a custom format, and SYSLOG otherwise. Static helpers test syslog membership and build
 * name arrays that join built-in names with those from DeviceCategoryUtil, and values collects the
 * constants by reflection.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.AWSConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.M365ConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.SalesforceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.IBMDeviceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.InternalDeviceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.SyslogDeviceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.WindowsDeviceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.gatewayserver.config.GatewayServerConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.threat.ThreatBreachDeviceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.util.DeviceCategoryUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

public class DeviceCategory {

    /**
     * Each constant is built once at class load, and the name string passed here is what equals,
     * hashCode and the getCategory switch work from, so changing it changes which input strings
     * resolve to the constant and which instances compare equal to it.
     */
    public static final DeviceCategory WINDOWS                      = new DeviceCategory("Windows","images/logo_win.gif");
    public static final DeviceCategory UNIX                         = new DeviceCategory("Unix","images/logo_linux.gif");
    public static final DeviceCategory CISCO                        = new DeviceCategory("Cisco Device","images/logo_cisco.gif");
    public static final DeviceCategory AS400                        = new DeviceCategory("IBM AS/400","images/logo_as400.gif");
    /**
     * SYSLOG is the catch-all: getCategory returns it for any unmatched name that is not a custom
     * format.
     */
    public static final DeviceCategory SYSLOG                       = new DeviceCategory("Syslog Device","images/logo_linux.gif");
    public static final DeviceCategory ESXI                         = new DeviceCategory("Hypervisor","icons/esxi.gif");
    /**
     * UNKNOWN (shown as Application) and UNKNOWNCATEGORY (shown as Unknown) have different names,
     * so they are not equal to each other, yet each method here routes them the same way.
     */
    public static final DeviceCategory UNKNOWN                      = new DeviceCategory("Application","images/logo_unknown.gif");
    public static final DeviceCategory UNKNOWNCATEGORY              = new DeviceCategory("Unknown", "images/logo_unknown.gif");
    
    public static final DeviceCategory SONICWALL                    = new DeviceCategory("SonicWall Device","icons/sonicwall.gif");
    public static final DeviceCategory JUNIPER                      = new DeviceCategory("Juniper Device","icons/juniper.gif");
    public static final DeviceCategory PALOALTO                     = new DeviceCategory("PaloAlto Device","icons/paloalto.gif");
    public static final DeviceCategory CHECKPOINT                   = new DeviceCategory("CheckPoint Device","icons/checkpoint.gif");
    public static final DeviceCategory NETSCREEN                    = new DeviceCategory("NetScreen Device","icons/juniper.gif");
    public static final DeviceCategory WATCHGUARD                   = new DeviceCategory("WatchGuard Device","icons/watchguard.gif");
    public static final DeviceCategory FORTINET                     = new DeviceCategory("Fortinet Device", "icons/fortinet.gif");
    public static final DeviceCategory SOPHOS                       = new DeviceCategory("Sophos Device", "icons/sophos.gif");
    public static final DeviceCategory BARRACUDA                    = new DeviceCategory("Barracuda Device", "icons/barracuda.gif");
    public static final DeviceCategory HUAWEI                       = new DeviceCategory("Huawei Device", "icons/huawei.gif");
    public static final DeviceCategory MERAKI                       = new DeviceCategory("Meraki Device", "icons/meraki.png");
    public static final DeviceCategory HP                           = new DeviceCategory("HP Device", "icons/hp.png");
    public static final DeviceCategory EXTENDED_APPL_WINDOWS        = new DeviceCategory("Extended Application Windows", "images/logo_win.gif");
    public static final DeviceCategory EXTENDED_APPL_SYSLOG         = new DeviceCategory("Extended Application Syslog", "images/logo_linux.gif");

    public static final DeviceCategory FIREPOWER                    = new DeviceCategory("FirePower Device","icons/cisco.gif");
    public static final DeviceCategory TOPSEC                       = new DeviceCategory("Topsec Device", "icons/topsec.gif");
    public static final DeviceCategory SANGFOR                      = new DeviceCategory("Sangfor Device", "icons/sangfor.gif");

    public static final DeviceCategory PFSENSE                      = new DeviceCategory("pfSense Device","icons/pfsense.png");
    public static final DeviceCategory H3C                          = new DeviceCategory("H3C Device","icons/h3c.png");
    public static final DeviceCategory ARISTA                       = new DeviceCategory("Arista Device","icons/arista.png");
    public static final DeviceCategory F5                           = new DeviceCategory("F5 Device", "icons/f5.png");
    public static final DeviceCategory STORMSHIELD                  = new DeviceCategory("Stormshield Device","icons/stormshield.png");
    public static final DeviceCategory DELL                         = new DeviceCategory("Dell Device", "icons/dell.png");
    public static final DeviceCategory FORCEPOINT                   = new DeviceCategory("ForcePoint Device", "icons/forcepoint.png");
    /**
     * AWS, M365 and SALESFORCE share the default cloud account group, but each gets its own
     * handler, and the AWS and SALESFORCE handlers can be replaced through ObjectFactory.
     */
    public static final DeviceCategory AWS                          = new DeviceCategory("AWS", "images/logo_aws.png");
    public static final DeviceCategory CASB                         = new DeviceCategory("Cloud Protection Server" , "images/logo_casb.png");
    public static final DeviceCategory M365                         = new DeviceCategory("M365" , "images/logo_m365.png");
    public static final DeviceCategory SALESFORCE                   = new DeviceCategory("SALESFORCE" ,"icons/logo_salesforce.png");
    public static final DeviceCategory THREAT                       = new DeviceCategory("THREAT", "images/logo_darkweb.png");
    
    public static final DeviceCategory APACHE                       = new DeviceCategory("Apache Device", "images/apache.png");
    public static final DeviceCategory BIND                         = new DeviceCategory("Bind Device", "images/bind.png");
    public static final DeviceCategory NGINX                        = new DeviceCategory("Nginx Device", "images/nginx.png");
    public static final DeviceCategory SQUID                        = new DeviceCategory("Squid Device", "images/squid.png");

    public static final DeviceCategory INTERNAL                     = new DeviceCategory("Internal", "images/logo_win.gif");
    
    /**
     * name is both the display text and the identity of the category; it is public and not final,
     * equals and hashCode read its current value, and equals calls name.equals, so name must be
     * non-null on any instance whose equals is invoked.
     */
    public String name      = null;
    public String icon = null;
    private static final Logger LOGGER = Logger.getLogger(DeviceCategory.class.getName());

    /**
     * DeviceCategory Constructor
     *
     * @param name Display name of the category
     * @param icon Path to device category icon
     */
    public DeviceCategory(String name , String icon)
    {
        this.name = name;
        this.icon = icon;
    }

    /**
     * Get Path to image location
     * @return icon file path
     */
    public String getImage()
    {
        return icon;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so a subclass instance such as a
        // CustomDeviceCategory is never equal to a plain DeviceCategory even with the same name;
        // the chains below call equals on the constant, which is why they never match such an
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceCategory that = (DeviceCategory) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Hashes only name, matching equals, so two instances with the same class and name behave
        // as one key in hash-based collections.
        return Objects.hash(name);
    }

    /**
     * Get configuartion handler for this device category
     *
     * @return
     * @throws BaseStatusCode
     */
    public LSConfigActions getDeviceConfigHandler()  throws BaseStatusCode {
        // The instance is tested against groups of constants in order, and the first match picks
        // the handler; the Windows handler also serves UNKNOWN, UNKNOWNCATEGORY and
        // EXTENDED_APPL_WINDOWS, and EXTENDED_APPL_SYSLOG, for example, matches the next test and
        // gets the syslog handler.
        if(WINDOWS.equals(this) || UNKNOWN.equals(this) || UNKNOWNCATEGORY.equals(this) || EXTENDED_APPL_WINDOWS.equals(this))
        {
            return WindowsDeviceConfigHandler.getInstance();
        }
        else if(UNIX.equals(this) || CISCO.equals(this) || ESXI.equals(this) || SONICWALL.equals(this) || JUNIPER.equals(this) || PALOALTO.equals(this)
                || FORTINET.equals(this) || CHECKPOINT.equals(this) || NETSCREEN.equals(this) || WATCHGUARD.equals(this) || SOPHOS.equals(this)
                || BARRACUDA.equals(this)|| HUAWEI.equals(this)|| MERAKI.equals(this)|| HP.equals(this) || SYSLOG.equals(this)|| PFSENSE.equals(this) || ARISTA.equals(this) || F5.equals(this)
                || FIREPOWER.equals(this) || H3C.equals(this)|| STORMSHIELD.equals(this) || DELL.equals(this) || FORCEPOINT.equals(this) || TOPSEC.equals(this) || SANGFOR.equals(this)
                || EXTENDED_APPL_SYSLOG.equals(this) || APACHE.equals(this) || BIND.equals(this) || NGINX.equals(this) || SQUID.equals(this))
        {
            return SyslogDeviceConfigHandler.getInstence();
        }
        else if(AS400.equals(this))
        {
            return IBMDeviceConfigHandler.getInstence();
        }
        else if(AWS.equals(this))
        {
            AWSConfigHandler instance = null;
            try {
                // An object registered in ObjectFactory under AWS_CONFIG_HANDLER takes priority.
                // Any exception from the lookup or the cast, including a ClassCastException when
                // the registered object is not an AWSConfigHandler, is logged and turned into a
                // BaseStatusCode.
                instance = (AWSConfigHandler) ObjectFactory.getInstance().getImpl("AWS_CONFIG_HANDLER");
            } catch (Exception e) {
                LOGGER.warning("Exception occurred while getting ConfigHandler : " + e.getMessage());
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
            // A null from the factory is not treated as an error; the built-in singleton is
            // returned instead.
            return instance == null ? AWSConfigHandler.getInstance() : instance;
        }
        else if(CASB.equals(this))
        {
            return GatewayServerConfigHandler.getInstance();
        }
        else if(M365.equals(this))
        {
            return M365ConfigHandler.getInstance();
        }
        else if(SALESFORCE.equals(this))
        {
            SalesforceConfigHandler instance = null;
            try {
                // Same override-then-default lookup as for AWS, keyed by
                // SALESFORCE_CONFIG_HANDLER, with the same failure handling.
                instance = (SalesforceConfigHandler) ObjectFactory.getInstance().getImpl("SALESFORCE_CONFIG_HANDLER");
            } catch (Exception e) {
                LOGGER.warning("Exception occurred while getting ConfigHandler : " + e.getMessage());
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
            return instance == null ? SalesforceConfigHandler.getInstance() : instance;
        }
        else if (THREAT.equals(this)) {
            return ThreatBreachDeviceConfigHandler.getInstance();
        }else if (INTERNAL.equals(this)) {
            return InternalDeviceConfigHandler.getInstance();
        }
        // Reached when this method runs on an instance equal to no constant above. A
        // CustomDeviceCategory never matches, because each comparison uses the constant's equals
        // and its class check.
        throw BaseStatusCode.getBaseStatusCode(7427);
    }


    /**
     * Get the default DeviceGroup ID for this device category
     *
     * @return
     */
    public long getDefaultGroupID()
    {
        // Unlike getDeviceConfigHandler, UNKNOWN and UNKNOWNCATEGORY are not in this Windows
        // branch, so they fall through to the general default group.
        if(WINDOWS.equals(this) || EXTENDED_APPL_WINDOWS.equals(this))
        {
            return DeviceGroupUtil.getWindowsGroupID();
        }
        else if(UNIX.equals(this) || CISCO.equals(this) || AS400.equals(this) || ESXI.equals(this) || SONICWALL.equals(this) || JUNIPER.equals(this) || PALOALTO.equals(this)
                || FORTINET.equals(this) || CHECKPOINT.equals(this) || NETSCREEN.equals(this) || WATCHGUARD.equals(this) || SOPHOS.equals(this)|| BARRACUDA.equals(this)
                || HUAWEI.equals(this)|| MERAKI.equals(this)|| HP.equals(this) || SYSLOG.equals(this) || FIREPOWER.equals(this) || PFSENSE.equals(this) || ARISTA.equals(this) || F5.equals(this)
                || STORMSHIELD.equals(this) || DELL.equals(this) || FORCEPOINT.equals(this)|| EXTENDED_APPL_SYSLOG.equals(this) || H3C.equals(this) || TOPSEC.equals(this) || SANGFOR.equals(this)
                || APACHE.equals(this) || BIND.equals(this) || NGINX.equals(this) || SQUID.equals(this))
        {
            // AS400 joins the Unix group here, although it has its own handler and its own log
            // format elsewhere in this class.
            return DeviceGroupUtil.getUnixGroupID();
        }
        // The cloud branches are separate if statements, but each returns, so at most one applies.
        // CASB alone gets the cloud protection group.
        if(AWS.equals(this))
        {
            return DeviceGroupUtil.getDefaultCloudAccountGroupID();
        }
        if(CASB.equals(this))
        {
            return DeviceGroupUtil.getCloudProtectionGroupID();
        }
        if(M365.equals(this))
        {
            return DeviceGroupUtil.getDefaultCloudAccountGroupID();
        }
        if(SALESFORCE.equals(this))
        {
            return DeviceGroupUtil.getDefaultCloudAccountGroupID();
        }
        if(THREAT.equals(this))
        {
            return DeviceGroupUtil.getDefaultThreatGroupID();
        }
        // Any category not matched above, such as UNKNOWN, UNKNOWNCATEGORY, INTERNAL, or an
        // instance equal to no constant, gets the general default group.
        return DeviceGroupUtil.getDefaultGroupID();
    }


    /**
     * Get category name
     *
     * @return
     */
    public String getCategoryName()
    {
        return this.name;
    }

    /**
     * Get DeviceCategory for category name
     *
     * @param osName
     * @return
     */
    public static DeviceCategory getCategory(String osName)
    {
        // A switch on a String compares with equals, so matching is exact and case-sensitive, and
        // a null osName throws NullPointerException before any case is tried; for example "Squid
        // Device" returns SQUID, while "squid device" goes to the default branch.
        switch (osName) {
            case "Windows" : return WINDOWS;
            case "Extended Application Windows" : return EXTENDED_APPL_WINDOWS;
            case "Extended Application Syslog" : return EXTENDED_APPL_SYSLOG;
            case "Unix" : return UNIX;
            case "Cisco Device" : return CISCO;
            case "IBM AS/400" : return AS400;
            case "Hypervisor" : return ESXI;
            case "SonicWall Device" : return SONICWALL;
            case "Juniper Device" : return JUNIPER;
            case "PaloAlto Device" : return PALOALTO;
            case "Fortinet Device" : return FORTINET;
            case "Application" : return UNKNOWN;
            case "Unknown" : return UNKNOWNCATEGORY;
            case "CheckPoint Device" : return CHECKPOINT;
            case "NetScreen Device" : return NETSCREEN;
            case "WatchGuard Device" : return WATCHGUARD;
            case "Sophos Device" : return SOPHOS;
            case "Barracuda Device" : return BARRACUDA;
            case "Huawei Device" : return HUAWEI;
            case "Meraki Device" : return MERAKI;
            case "HP Device" : return HP;
            case "pfSense Device" : return PFSENSE;
            case "H3C Device" : return H3C;
            case "FirePower Device" : return FIREPOWER;
            case "Arista Device" : return ARISTA;
            case "F5 Device" : return F5;
            case "Stormshield Device" : return STORMSHIELD;
            case "Dell Device" : return DELL;
            case "ForcePoint Device" : return FORCEPOINT;
            case "Topsec Device" : return TOPSEC;
            case "Sangfor Device" : return SANGFOR;
            case "AWS" : return AWS;
            case "Cloud Protection Server" : return CASB;
            case "M365" : return M365;
            case "SALESFORCE" : return SALESFORCE;
            case "Apache Device" : return APACHE;
            case "Bind Device" : return BIND;
            case "Nginx Device" : return NGINX;
            case "Squid Device" : return SQUID;
            case "THREAT" : return THREAT;
            case "INTERNAL" : return INTERNAL;
            default:
                try {
                    // Names with no built-in case are checked with LogFormatUtil.isCustomFormat,
                    // and a match builds a fresh CustomDeviceCategory on every call, so repeated
                    // lookups of the same custom name give distinct objects.
                    if (LogFormatUtil.isCustomFormat(osName)) {
                        return new CustomDeviceCategory(osName);
                    }
                } catch (DataAccessException e) {
                    // The checked DataAccessException is rethrown unchecked, so getCategory
                    // declares nothing but can still fail on data access.
                    throw new RuntimeException(e);
                }
                // Any other unmatched, non-custom name maps to SYSLOG instead of failing, so an
                // unrecognised vendor string is treated as a generic syslog source.
                return SYSLOG;
        }
    }

    /**
     * Get default log format for a DeviceCategory
     * @return Log format to be used
     */
    public LogFormats getDefaultLogFormat(){
        // Tests run in order and the first match wins. Categories absent from every branch still
        // get a value from the final return.
        if(WINDOWS.equals(this) || EXTENDED_APPL_WINDOWS.equals(this))
        {
            return LogFormats.WINDOWS;
        }
        else if(UNIX.equals(this) || CISCO.equals(this) || ESXI.equals(this) || SONICWALL.equals(this) || JUNIPER.equals(this)
                || PALOALTO.equals(this) || FORTINET.equals(this) || CHECKPOINT.equals(this) || NETSCREEN.equals(this)
                || WATCHGUARD.equals(this) || MERAKI.equals(this) || HP.equals(this)|| BARRACUDA.equals(this) || HUAWEI.equals(this) || PFSENSE.equals(this) || FIREPOWER.equals(this) || H3C.equals(this) ||SOPHOS.equals(this) ||F5.equals(this) ||ARISTA.equals(this) || STORMSHIELD.equals(this) || DELL.equals(this) || FORCEPOINT.equals(this) || SYSLOG.equals(this) || TOPSEC.equals(this) || SANGFOR.equals(this) || EXTENDED_APPL_SYSLOG.equals(this)) {
            return LogFormats.SYSLOG;
        }
        else if(AS400.equals(this)) {
            return LogFormats.AS400;
        }
        else if(UNKNOWN.equals(this) || UNKNOWNCATEGORY.equals(this) || INTERNAL.equals(this)){
            return LogFormats.UNKNOWN;
        }
        else if(M365.equals(this)) {
            // M365 is the only cloud category with a format of its own here.
            return LogFormats.M365_AUDIT;
        }else if(THREAT.equals(this)) {
            return LogFormats.DARKWEB;
        }
        // Fallback for everything not matched above: APACHE, BIND, NGINX, SQUID, AWS, CASB and
        // SALESFORCE all end here with SYSLOG, as does any instance equal to no constant.
        return LogFormats.SYSLOG;
    }

    /**
     * Check whether device category is Syslog
     * @param category
     * @return True if syslog else false
     * @throws DataAccessException
     */
    public static boolean isSyslogDevice(DeviceCategory category) throws DataAccessException {
        // A null category throws NullPointerException, since equals is called on it. WINDOWS,
        // AS400, EXTENDED_APPL_SYSLOG, both unknown categories, the cloud ones, THREAT and
        // INTERNAL return false. By short-circuit evaluation, the file-import check runs only for
        // CustomDeviceCategory instances, and it is the only call here that can raise the declared
        // DataAccessException.
        return category.equals(SYSLOG) || category.equals(CISCO) || category.equals(UNIX) || category.equals(ESXI) || category.equals(SONICWALL) || category.equals(JUNIPER) || category.equals(PALOALTO) || category.equals(FORTINET)
            || category.equals(CHECKPOINT) || category.equals(NETSCREEN) || category.equals(WATCHGUARD) || category.equals(MERAKI) || category.equals(HP) || category.equals(SOPHOS)|| category.equals(HUAWEI) || category.equals(BARRACUDA) || category.equals(PFSENSE) || category.equals(FIREPOWER) || category.equals(H3C)||category.equals(F5) ||category.equals(ARISTA) ||category.equals(STORMSHIELD) || category.equals(DELL) || category.equals(FORCEPOINT) || category.equals(TOPSEC) || category.equals(SANGFOR) || category.equals(APACHE) || category.equals(BIND) || category.equals(NGINX) || category.equals(SQUID)
            || (category instanceof CustomDeviceCategory && !LogFormatUtil.isFormatFileImportType(category.getCategoryName())) ;
    }

    /**
     * Return syslog device category names
     * @return
     */
    public static String[] getSyslogCategoryname()
    {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
        // addAll, which would otherwise throw UnsupportedOperationException. ESXI is not among
        // these names, although isSyslogDevice accepts it.
        ArrayList<String> syslogCategoryname = new ArrayList<String>(Arrays.asList(UNIX.getCategoryName(), SYSLOG.getCategoryName(), CISCO.getCategoryName(), SONICWALL.getCategoryName(), JUNIPER.getCategoryName(),
                PALOALTO.getCategoryName(), FORTINET.getCategoryName(), CHECKPOINT.getCategoryName(), NETSCREEN.getCategoryName(), WATCHGUARD.getCategoryName(), SOPHOS.getCategoryName(), BARRACUDA.getCategoryName(), HUAWEI.getCategoryName(),
                MERAKI.getCategoryName(), FIREPOWER.getCategoryName(), PFSENSE.getCategoryName(), HP.getCategoryName(), H3C.getCategoryName(), ARISTA.getCategoryName(), F5.getCategoryName(), STORMSHIELD.getCategoryName(),
                DELL.getCategoryName(), FORCEPOINT.getCategoryName(), TOPSEC.getCategoryName(), SANGFOR.getCategoryName(), APACHE.getCategoryName(), BIND.getCategoryName(), NGINX.getCategoryName(), SQUID.getCategoryName()));

        // Whatever names DeviceCategoryUtil.getCustomDeviceCategory returns are appended after the
        // built-ins with no file-import filter, unlike the custom-category check in
        // isSyslogDevice.
        syslogCategoryname.addAll(DeviceCategoryUtil.getCustomDeviceCategory());
        return syslogCategoryname.toArray(new String[0]);
    }


    /**
     * Gathers the names of the Windows, syslog-style, AWS, CASB, M365, THREAT and INTERNAL
     * categories plus the custom names from DeviceCategoryUtil. AS400, ESXI, SALESFORCE, both
     * unknown categories and both extended application categories are not in the result.
     */
    public static String[] getOtherDeviceExcludeCategoryname()
    {
        // Copied into an ArrayList for the same reason as in getSyslogCategoryname, so that addAll
        // can grow the list.
        ArrayList<String> otherDeviceExcludeCategoryname = new ArrayList<String>(Arrays.asList(WINDOWS.getCategoryName(), UNIX.getCategoryName(), SYSLOG.getCategoryName(), CISCO.getCategoryName(), SONICWALL.getCategoryName(), JUNIPER.getCategoryName(),
                PALOALTO.getCategoryName(), FORTINET.getCategoryName(), CHECKPOINT.getCategoryName(), NETSCREEN.getCategoryName(), WATCHGUARD.getCategoryName(), SOPHOS.getCategoryName(), BARRACUDA.getCategoryName(), HUAWEI.getCategoryName(),
                MERAKI.getCategoryName(), FIREPOWER.getCategoryName(), PFSENSE.getCategoryName(), HP.getCategoryName(), H3C.getCategoryName(), ARISTA.getCategoryName(), F5.getCategoryName(), STORMSHIELD.getCategoryName(),
                DELL.getCategoryName(), FORCEPOINT.getCategoryName(), TOPSEC.getCategoryName(), SANGFOR.getCategoryName(), AWS.getCategoryName() ,CASB.getCategoryName(), M365.getCategoryName(), APACHE.getCategoryName(), BIND.getCategoryName(), NGINX.getCategoryName(), SQUID.getCategoryName(), AWS.getCategoryName(), THREAT.getCategoryName(), INTERNAL.getCategoryName()));

        otherDeviceExcludeCategoryname.addAll(DeviceCategoryUtil.getCustomDeviceCategory());
        return otherDeviceExcludeCategoryname.toArray(new String[0]);
    }

    public static DeviceCategory[] values() {
        // getDeclaredFields returns fields in no guaranteed order, so callers must not rely on the
        // order of the returned array.
        Field[] fields = DeviceCategory.class.getDeclaredFields();
        ArrayList<DeviceCategory> deviceCategories = new ArrayList<>();
        for (Field field : fields) {
            // Only fields declared exactly as DeviceCategory are taken, so LOGGER, name and icon
            // are skipped, and instances created at runtime, such as CustomDeviceCategory objects,
            // never appear; a new static constant is picked up without editing this method.
            if (field.getType() == DeviceCategory.class) {
                DeviceCategory category = null;
                try {
                    // Passing null works only because every selected field is static; a non-static
                    // field of this type would make this throw. An IllegalAccessException is
                    // rethrown unchecked.
                    category = (DeviceCategory) field.get(null);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                deviceCategories.add(category);
            }
        }
        return deviceCategories.toArray(new DeviceCategory[0]);
    }

    @Override
    public String toString() {
        // Gives the same value as getCategoryName, so logging or concatenating a category prints
        // its display name.
        return name;
    }
}
