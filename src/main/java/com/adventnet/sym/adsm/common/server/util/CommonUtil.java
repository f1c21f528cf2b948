package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Common server utilities of the older library; persistence, request and time helpers are those of
 * the self-service part's CommonUtil.
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    public static Persistence getPersistence(boolean... isFirstRetry) {
        return com.calvodex.adssp.server.util.CommonUtil.getPersistence(isFirstRetry);
    }

    public static ReadOnlyPersistence getCachedPersistence() {
        return com.calvodex.adssp.server.util.CommonUtil.getCachedPersistence();
    }

    public static Persistence getPersistenceLite() {
        return com.calvodex.adssp.server.util.CommonUtil.getPersistenceLite();
    }

    public static String getIPAddress(HttpServletRequest request) {
        return com.calvodex.adssp.server.util.CommonUtil.getIPAddress(request);
    }

    public static Long getFileTimeFromSystemTime(Long systemTime) {
        return com.calvodex.adssp.server.util.CommonUtil.getFileTimeFromSystemTime(systemTime);
    }

    /** What is known of the host with the address (name, ...), as a map. */
    public static HashMap getHostDetails(String host) throws Exception {
        JSONObject details = com.calvodex.adssp.server.util.CommonUtil.getHostDetails(host);
        HashMap map = new HashMap();
        for (String key : details.keySet()) {
            map.put(key, details.get(key));
        }
        return map;
    }

    /** The context path of the web application as the web server's conf/server.xml names it. */
    public static String getContextPathFromServerXml() {
        return new XMLHandler("server.xml").getContextPath();
    }

    public static String getDomainUserTableName(String domainName) {
        return DomainUtil.getDomainUserTableName(domainName);
    }

    public static String getDomainComputerTableName(String domainName) {
        return DomainUtil.getDomainComputerTableName(domainName);
    }

    /**
     * The domain's configured account as [user name, password], the user name qualified as
     * DOMAIN\\user when it is not already; empty when the domain has no account.
     */
    public static ArrayList getDomainUserDetails(String domainName) {
        ArrayList details = new ArrayList();
        try {
            Properties p = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            String user = p.getProperty("USER_DISTINGUISHED_NAME", p.getProperty("USER_NAME"));
            if (user != null && !user.isEmpty()) {
                if (user.indexOf('\\') < 0 && user.indexOf('@') < 0) {
                    user = p.getProperty("DOMAIN_FLAT_NAME", domainName) + "\\" + user;
                }
                details.add(user);
                details.add(p.getProperty("PASSWORD", ""));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Domain account of " + domainName + " not read", e);
        }
        return details;
    }

    /** A property of a licensed component, as the applied licence states it. */
    public static String getLicenseProperty(String componentName, String propertyName) {
        return LicenseManager.getInstance().getLicenseProperty(componentName, propertyName);
    }

    public static void setHttpOnly(HttpServletResponse response, String cookieName) {
        com.calvodex.adssp.server.util.CommonUtil.markHttpOnly(response, cookieName);
    }

    /**
     * Sets key=value in a properties file; with append the value is added after the present one,
     * separated by a comma.
     */
    public static void writeToFile(String fileName, String key, String value, boolean append) throws Exception {
        Properties props = new Properties();
        File file = new File(fileName);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        String old = props.getProperty(key);
        props.setProperty(key, append && old != null && !old.isEmpty() ? old + "," + value : value);
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the values whose keys are columns of the row's table into the row (all of them when
     * the table's columns are not known). Keys match columns in any case.
     */
    public static void updateRow(Row row, Properties values) {
        List columns = row.getColumns();
        for (Map.Entry<Object, Object> e : values.entrySet()) {
            String column = String.valueOf(e.getKey()).toUpperCase(Locale.ENGLISH);
            if (columns.isEmpty() || columns.contains(column)) {
                row.set(column, e.getValue());
            }
        }
    }
}
