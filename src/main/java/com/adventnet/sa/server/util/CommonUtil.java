package com.adventnet.sa.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.i18n.LocaleThreadLocal;
import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.webclient.api.ELAAPIErrorHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Helpers of the log server: the settings (see the parent class), error statuses, local
 * commands, network shares and the data a user may see.
 */
public class CommonUtil extends com.adventnet.la.util.CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    private static final String PRODUCT_USER_DOMAIN = "EventLog Authentication";
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern API_ERROR_CODE = Pattern.compile("^\\d{8}$");

    /**
     * Keeps the web server's port and protocol and the database type (cold start).
     */
    public static void addPortProtocolDbTypeToConConfigurations() {
        updateSysConfiguration("WEBSERVER_PORT", LAClientUtil.getWebPort(), true);
        updateSysConfiguration("WEBSERVER_PROTOCOL", LAClientUtil.getWebProtocol(), true);
        updateSysConfiguration("DB_TYPE", System.getProperty("DBType", "postgres"), true);
    }

    /**
     * Brings the kept port, protocol and database type up to date when they changed since the
     * last start.
     */
    public static void portProtocolChangeCallBack() {
        String port = String.valueOf(LAClientUtil.getWebPort());
        String protocol = LAClientUtil.getWebProtocol();
        String dbType = System.getProperty("DBType", "postgres");
        Map<String, String> kept = getSysConfigurations("WEBSERVER_PORT", "WEBSERVER_PROTOCOL", "DB_TYPE");
        if (!port.equals(kept.get("WEBSERVER_PORT")) || !protocol.equals(kept.get("WEBSERVER_PROTOCOL")) || !dbType.equals(kept.get("DB_TYPE"))) {
            LOGGER.log(Level.INFO, "Web server or database changed: {0} -> {1} {2} {3}", new Object[]{kept, port, protocol, dbType});
            addPortProtocolDbTypeToConConfigurations();
        }
    }

    // ---- product ----

    public static boolean isDemo() {
        return "true".equalsIgnoreCase(String.valueOf(getSysConfiguration("isDemo")));
    }

    public static String getDemoStartDate() {
        return (String) getSysConfiguration("DEMO_START_DATE");
    }

    public static String getDemoEndDate() {
        return (String) getSysConfiguration("DEMO_END_DATE");
    }

    public static String getDemoBannerMessage() {
        return isDemo() ? ProductBundle.getInstance().getString("ela.demo.banner_message") : "";
    }

    public static boolean isLog360Integrated() {
        return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName());
    }

    /**
     * True when the log product runs on its own, not inside the suite whose tray icon is
     * described by server/conf/TrayIconInfo.xml.
     */
    public static boolean isELAInstallation() {
        return !new File(System.getProperty("server.home", "."), "server" + File.separator + "conf" + File.separator + "TrayIconInfo.xml").exists();
    }

    /**
     * True when troubleshooting/build.properties names the build type beta.
     */
    public static boolean isBetaBuild() {
        Properties props = new Properties();
        File buildFile = new File(System.getProperty("server.home", "."), "troubleshooting" + File.separator + "build.properties");
        try (InputStream in = new FileInputStream(buildFile)) {
            props.load(in);
        } catch (Exception e) {
            return false;
        }
        return "beta".equalsIgnoreCase(props.getProperty("buildtype", "").trim());
    }

    public static boolean isMailServerConfigured() {
        return "true".equalsIgnoreCase(String.valueOf(getSysConfiguration("isMailServerConfigured")));
    }

    public static void setMailServerConfigured() {
        updateSysConfiguration("isMailServerConfigured", "true", true);
    }

    /**
     * The folder of the log format XML files the collector reads.
     */
    public static String getLogFormatPath() {
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "logformats";
    }

    /**
     * Writes the XML of the named log formats ("*" for all) for the collector.
     */
    public static void formXmlForLogFormats(String[] formatNames) {
        LogFormatHandler.formXmlForAgentLogFormats(getLogFormatPath(), false, PersistenceDBUtil.getPersistence(), formatNames);
    }

    // ---- statuses ----

    public static void setCustomMsg(int statusCode, ResponseBuilder responseBuilder) {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
    }

    public static boolean checkBaseStatusCodesInPossibleStatusCodes(BaseStatusCode statusCode, long... possibleCodes) {
        for (long code : possibleCodes) {
            if (statusCode.getOrgStatusCode() == code) {
                return true;
            }
        }
        return false;
    }

    public static Long getErrorCode(Exception e) {
        return getErrorCode(e, false);
    }

    /**
     * The status code of the failure: that of a BaseStatusCode (with checkCause, also one found
     * among the causes), the number of an API error code message ("00000004"), else 65535.
     */
    public static Long getErrorCode(Exception e, boolean checkCause) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof BaseStatusCode) {
                return ((BaseStatusCode) t).getOrgStatusCode();
            }
            t = checkCause && t.getCause() != t ? t.getCause() : null;
        }
        if (e != null && e.getMessage() != null && API_ERROR_CODE.matcher(e.getMessage()).matches()) {
            return Long.valueOf(e.getMessage());
        }
        return 65535L;
    }

    /**
     * The failure as a status: ERROR_CODE, STATUS_CODE and STATUS_MSG, the message resolved for
     * the locale when resolveText is set, else left as its i18n key. An API error code message
     * ("00000004") gives the message of that code.
     */
    public static JSONObject setErrorStatusMessage(Exception e, boolean resolveText, Locale locale) {
        JSONObject status = new JSONObject();
        try {
            if (!(e instanceof BaseStatusCode) && e != null && e.getMessage() != null && API_ERROR_CODE.matcher(e.getMessage()).matches()) {
                Properties props = new ELAAPIErrorHandler().getErrorProperties(e.getMessage());
                if (props != null) {
                    String msg = props.getProperty("STATUS_MESSAGE");
                    status.put("ERROR_CODE", props.getProperty("ERROR_CODE"));
                    status.put("SEVERITY", props.getProperty("SEVERITY"));
                    status.put("STATUS_MSG", resolveText ? ProductBundle.getInstance().getString(locale, msg) : msg);
                    return status;
                }
            }
            BaseStatusCode bsc = e instanceof BaseStatusCode ? (BaseStatusCode) e : BaseStatusCode.getBaseStatusCode(65535);
            if (resolveText) {
                bsc = bsc.resolveDisplayText(locale);
            }
            status.put("ERROR_CODE", bsc.getOrgStatusCode());
            status.put("STATUS_CODE", bsc.getStatusCode());
            status.put("STATUS_MSG", bsc.getDisplayText());
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "Status could not be formed", je);
        }
        return status;
    }

    // ---- users ----

    /**
     * The USER_ID of a product user (isProductUser other than "false") or of a domain user of
     * the domain's flat name; -1 when there is none.
     */
    public static long getUserId(String userName, String domainName, String domainFlatName, String isProductUser) throws Exception {
        String domain = "false".equalsIgnoreCase(isProductUser) ? (domainFlatName != null ? domainFlatName : domainName) : PRODUCT_USER_DOMAIN;
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("AaaLogin", criteria);
        return dataObject.isEmpty() ? -1L : (Long) dataObject.getFirstValue("AaaLogin", "USER_ID");
    }

    /**
     * The groups the user may see in the view, null when the user may see all data.
     */
    public static List<Long> getViewBasedUserAccessResource(HttpSession session, Long userId, Long viewID) throws BaseStatusCode {
        UserAccessResource resource = UserAccessResource.getUserAccessResource(userId, viewID);
        return resource.checkItHasFullDataAccess() ? null : new ArrayList<Long>(resource.getAllAllowedGroups());
    }

    /**
     * Puts the groups the user may see as ALLOWED_GROUPS; nothing when the user may see all.
     */
    public static void getAllowedGroups(List allowedGroups, HttpSession session, JSONObject json) throws JSONException {
        if (allowedGroups != null) {
            json.put("ALLOWED_GROUPS", new JSONArray(allowedGroups));
        }
    }

    public static void getAllowedGroups(UserAccessResource resource, HttpSession session, JSONObject json) throws JSONException {
        getAllowedGroups(resource.checkItHasFullDataAccess() ? null : new ArrayList<Long>(resource.getAllAllowedGroups()), session, json);
    }

    /**
     * Makes the locale the one of the session and of the current request.
     */
    public static void updateI18Ndetails(Long localeId, String language, String country, HttpServletRequest request) {
        Locale locale = country == null || country.isEmpty() ? new Locale(language) : new Locale(language, country);
        HttpSession session = request.getSession();
        session.setAttribute("USER_LOCALE", locale);
        session.setAttribute("LOCALE_ID", localeId);
        session.setAttribute("org.apache.struts.action.LOCALE", locale);
        LocaleThreadLocal.set(locale);
    }

    public static boolean isLog360Request(HttpServletRequest request) {
        Object value = request.getAttribute("isLog360Request");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static UploadedFileItem getFileItemFromRequest(HttpServletRequest request, String fieldName) {
        return SecurityRequestWrapper.getInstance(request).getMultipartParameter(fieldName);
    }

    // ---- values ----

    /**
     * The time zone the client sent: a zone id ("Asia/Kolkata"), an offset ("+05:30",
     * "GMT+05:30") or the minutes of the browser's getTimezoneOffset ("-330"); the server's zone
     * when none.
     */
    public static TimeZone getTimezoneFromOffset(String offset) {
        if (offset == null || offset.trim().isEmpty()) {
            return TimeZone.getDefault();
        }
        String value = offset.trim();
        if (value.matches("-?\\d+")) {
            int minutes = -Integer.parseInt(value);
            return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
        }
        if (value.matches("[+-]\\d{1,2}:?\\d{2}")) {
            value = "GMT" + value;
        }
        return TimeZone.getTimeZone(value);
    }

    public static Long getLongObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * The text without the quotes around it.
     */
    public static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    public static boolean isValidIPAddress(String address) {
        if (address == null) {
            return false;
        }
        if (IPV4.matcher(address).matches()) {
            return true;
        }
        if (address.indexOf(':') >= 0 && address.matches("[0-9a-fA-F:.%\\w]+")) {
            try {
                InetAddress.getByName(address);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares a text with a condition in the way of ELAFileHandler.COMPARE_TYPE_CONSTANTS
     * (by ordinal): 0 equals, 1 equals ignoring case, 2-4 the text starts with, ends with,
     * contains the condition, 5-7 the same ignoring case, 8-10 the condition starts with, ends
     * with, contains the text, 11-13 the same ignoring case.
     */
    public static boolean compareString(String text, String condition, int compType) {
        if (text == null || condition == null) {
            return false;
        }
        boolean ignoreCase = compType == 1 || (compType >= 5 && compType <= 7) || compType >= 11;
        String a = ignoreCase ? text.toLowerCase(Locale.ENGLISH) : text;
        String b = ignoreCase ? condition.toLowerCase(Locale.ENGLISH) : condition;
        if (compType >= 8) {
            String swap = a;
            a = b;
            b = swap;
        }
        switch (compType) {
            case 0:
            case 1:
                return a.equals(b);
            case 2:
            case 5:
            case 8:
            case 11:
                return a.startsWith(b);
            case 3:
            case 6:
            case 9:
            case 12:
                return a.endsWith(b);
            case 4:
            case 7:
            case 10:
            case 13:
                return a.contains(b);
            default:
                return false;
        }
    }

    public static String getUUID(SearchHit hit) {
        return hit.getIndex() + "_" + hit.getId();
    }

    public static JSONObject convertXMLToJSON(String xmlFilePath) throws IOException, JSONException {
        return XML.toJSONObject(new String(Files.readAllBytes(new File(xmlFilePath).toPath()), StandardCharsets.UTF_8));
    }

    // ---- processes and network ----

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("windows");
    }

    /**
     * Starts a script of the working directory with its arguments.
     */
    public static Process executeBatch(String script, String args) throws Exception {
        ArrayList<String> argList = new ArrayList<String>();
        if (args != null && !args.trim().isEmpty()) {
            argList.addAll(Arrays.asList(args.trim().split("\\s+")));
        }
        return executeBatch(script, argList);
    }

    public static Process executeBatch(String script, ArrayList<String> args) throws Exception {
        List<String> command = new ArrayList<String>();
        if (isWindows()) {
            command.add("cmd");
            command.add("/c");
        }
        command.add(script);
        if (args != null) {
            command.addAll(args);
        }
        LOGGER.log(Level.INFO, "Executing {0}", command);
        return new ProcessBuilder(command).start();
    }

    /**
     * Runs a command of this machine and waits for it: its output, its error output and its exit
     * code.
     */
    public static ProcessResponse executeLocalCommand(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        final InputStream errStream = process.getErrorStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(errStream, err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        int exitCode = process.waitFor();
        errReader.join();
        return new ProcessResponse(out.toString("UTF-8").trim(), err.toString("UTF-8").trim(), exitCode);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Output of command could not be read", e);
        }
    }

    public static boolean isPingable(InetAddress address) {
        return isPingable(address.getHostAddress());
    }

    /**
     * True when the host answers one ping.
     */
    public static boolean isPingable(String host) {
        try {
            ProcessResponse response = isWindows() ? executeLocalCommand("ping", "-n", "1", "-w", "2000", host)
                    : executeLocalCommand("ping", "-c", "1", "-W", "2", host);
            return response.getProcessStatus() == 0;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Ping of " + host + " failed", e);
            return false;
        }
    }

    public static boolean isNetworkPathPresent(String sharePath) {
        return sharePath != null && new File(sharePath).isDirectory();
    }

    /**
     * Connects the share ARCHIVE_ZIPFILES_LOCATION with USERNAME and PASSWORD (Windows) and sets
     * IS_SHARE_ALREADY_PRESENT. Status 0 when the share is reachable, else 4097.
     */
    public static BaseStatusCode addSharedPath(JSONObject share) throws JSONException {
        String location = share.optString("ARCHIVE_ZIPFILES_LOCATION", "").trim();
        if (isNetworkPathPresent(location)) {
            share.put("IS_SHARE_ALREADY_PRESENT", true);
            return BaseStatusCode.getBaseStatusCode(0);
        }
        share.put("IS_SHARE_ALREADY_PRESENT", false);
        if (isWindows()) {
            try {
                ProcessResponse response = executeLocalCommand("net", "use", location, share.optString("PASSWORD", ""),
                        "/user:" + share.optString("USERNAME", ""));
                if (response.getProcessStatus() == 0) {
                    return BaseStatusCode.getBaseStatusCode(0);
                }
                LOGGER.log(Level.INFO, "Share {0} could not be connected: {1}", new Object[]{location, response.getErrorstream()});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Share " + location + " could not be connected", e);
            }
        }
        return BaseStatusCode.getBaseStatusCode(4097);
    }

    public static void removeSharedPath(String sharePath) {
        if (!isWindows() || sharePath == null) {
            return;
        }
        try {
            executeLocalCommand("net", "use", sharePath.trim(), "/delete", "/y");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Share " + sharePath + " could not be removed", e);
        }
    }

    /**
     * Checks the credential by a WMI query to the device: status 0 when it answers, else 7426.
     */
    public static void wmiauthenticationcheck(HostCredential credential, ResponseBuilder response, String deviceName) {
        try {
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("Caption");
            Properties result = ELANativeHandler.executeWMIQuery(deviceName, credential.getUserName(), credential.getPassword(), false,
                    "select * from win32_operatingsystem", keys);
            response.setStatus(BaseStatusCode.getBaseStatusCode(result != null && result.get("Caption") != null ? 0 : 7426));
        } catch (Throwable t) {
            LOGGER.log(Level.INFO, "WMI check of " + deviceName + " failed", t);
            response.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }
    }
}
