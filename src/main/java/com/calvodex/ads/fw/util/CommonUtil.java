/*
 * Gives the product's identity, its integrated products and its stored parameters, plus URL,
 * request and response helpers. Identity comes from properties files under the server.home
 * directory. Products, their locations and their parameters come from the ADSProducts,
 * ADSProductDetails and ADSProductParams tables through the persistence handed out by DBHandler.
 * The settings of product.conf and, once read, the demo flag are kept in static fields. Most
 * lookups that take no explicit id use getProductId, which looks up the product.name of
 * product.conf, so they find nothing until storeProductDetails has added that row. Database
 * failures are mostly logged and turned into null, false or empty results rather than thrown.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The product's identity and settings, and request/response helpers.
 * <ul>
 * <li>This product is described by ${server.home}/conf/product.conf (product.name,
 * product.version, product.build_number, ...); its demo mode by conf/demo.conf (demo.isDemo).</li>
 * <li>Products, this one and those integrated with it, are rows of ADSProducts (PRODUCT_ID,
 * PRODUCT_NAME, DISPLAY_NAME, TAG_NAME); where an integrated product runs is kept in
 * ADSProductDetails (PRODUCT_ID, SEQUENCE_ID, HOST, PORT, PROTOCOL, IS_INTEGRATED).</li>
 * <li>Product parameters are rows of ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE).</li>
 * </ul>
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    public static final String PRODUCTS = "ADSProducts";
    public static final String PRODUCT_DETAILS = "ADSProductDetails";
    public static final String PRODUCT_PARAMS = "ADSProductParams";

    /**
     * Null until the first getProductDetails call; after that the same Properties object is
     * returned, so later edits to product.conf are not seen until a restart.
     */
    private static Properties productDetails = null;
    /**
     * Null until demo.conf has been read once; when demo.conf is missing nothing is kept, so the
     * file is looked for again on every call.
     */
    private static Boolean isDemo = null;

    /* Persistence */

    public static Persistence getPersistence(boolean... dbSync) {
        // The flags are handed on to DBHandler unchanged; this class gives them no meaning of its
        // own.
        return DBHandler.getPersistenceObject(dbSync);
    }

    public static Persistence getPersistenceLite() {
        return DBHandler.getPersistenceLiteObject();
    }

    public static ReadOnlyPersistence getCachedPersistence() {
        return DBHandler.getCachedReadPersistence();
    }

    public static RelationalAPI getRelationalApi() {
        return DBHandler.getRelationalAPI();
    }

    /**
     * The name of the database server the product stores its data in (postgres, mysql or mssql),
     * from the URL in conf/database_params.conf.
     */
    public static String getDBServerName() {
        // Null when database_params.conf or its url key is missing, since getProperty checks the
        // file first.
        String url = getProperty(getConfFile("database_params.conf"), "url");
        if (url == null) {
            return null;
        }
        if (url.startsWith("jdbc:postgresql")) {
            return "postgres";
        } else if (url.startsWith("jdbc:mysql")) {
            return "mysql";
        } else if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds")) {
            return "mssql";
        }
        // For other drivers the second colon-separated part is the name, e.g. "jdbc:h2:mem:x"
        // gives "h2"; a URL without a colon is returned whole.
        return url.split(":").length > 1 ? url.split(":")[1] : url;
    }

    /**
     * Adds a row of the table from the JSON and returns the value the table assigned to its key column.
     */
    public static Object addJSONToTable(String tableName, String pkColumn, JSONObject rowJson) throws Exception {
        Row row = new Row(tableName);
        for (String column : rowJson.keySet()) {
            // JSONObject.NULL is turned into a Java null so the column is stored empty rather than
            // as the NULL marker object.
            row.set(column, JSONObject.NULL.equals(rowJson.get(column)) ? null : rowJson.get(column));
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        getPersistence().add(dataObject);
        // The key is read back from the same Row object after the add, so the result is whatever
        // value the add left in that row.
        return row.get(pkColumn);
    }

    /**
     * Enables (status true) or disables the tasks of the schedule.
     */
    public static void enableDisableScheduler(Long scheduleId, boolean status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
        updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        // Every Scheduled_Task row of the schedule gets the same ADMIN_STATUS: 3 for true, 4 for
        // false.
        updateQuery.setUpdateColumn("ADMIN_STATUS", status ? 3 : 4);
        getPersistence().update(updateQuery);
    }

    /* This product */

    private static File getConfFile(String name) {
        // Relative to the server.home system property, or to the working directory when it is
        // unset.
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + name);
    }

    /**
     * The settings of conf/product.conf, read once.
     */
    public static synchronized Properties getProductDetails() {
        // Synchronized so concurrent first calls load the file once and share one object.
        if (productDetails == null) {
            Properties details = new Properties();
            File confFile = getConfFile("product.conf");
            // A missing file leaves the details empty, and the empty set is kept, so every
            // product.conf getter returns null from then on.
            if (confFile.isFile()) {
                try (InputStream in = new FileInputStream(confFile)) {
                    details.load(in);
                } catch (Exception e) {
                    // A read failure is only logged; whatever was loaded before it, possibly
                    // nothing, is kept as the details.
                    LOGGER.log(Level.SEVERE, "Could not read " + confFile, e);
                }
            }
            productDetails = details;
        }
        return productDetails;
    }

    public static String getProductName() {
        return getProductDetails().getProperty("product.name");
    }

    public static String getBuildNumber() {
        return getProductDetails().getProperty("product.build_number");
    }

    public static String getProductVerion() {
        return getProductDetails().getProperty("product.version");
    }

    /**
     * 64 or 32, as the running JVM is built.
     */
    public static String getBuildArchitecture() {
        // Uses the JVM's data-model property where present; otherwise the os.arch text decides,
        // e.g. "amd64" gives "64" and "x86" gives "32".
        return System.getProperty("sun.arch.data.model", System.getProperty("os.arch").contains("64") ? "64" : "32");
    }

    public static String getHelpPathDetails() {
        return getProductDetails().getProperty("product.help_path");
    }

    public static String getProductIconStyle() {
        return getProductDetails().getProperty("product.icon_style");
    }

    public static String getCustomerId() {
        return getProductDetails().getProperty("product.customer_id");
    }

    /**
     * The name of the product's own login domain, which its local users belong to.
     */
    public static String getApplicationDomainName() {
        // Gives "-" when product.conf has no product.application_domain_name.
        return getProductDetails().getProperty("product.application_domain_name", "-");
    }

    public static boolean isWindows() {
        // Lower-cased with the English locale so the match does not depend on the default locale's
        // case rules.
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("windows");
    }

    /**
     * Whether conf/demo.conf sets demo.isDemo true. A value read is kept.
     */
    public static boolean isDemo() {
        if (isDemo != null) {
            return isDemo;
        }
        File demoConf = getConfFile("demo.conf");
        if (!demoConf.isFile()) {
            return false;
        }
        // Only "true" in any case enables demo mode; a missing key or any other value gives false
        // and is kept as false.
        isDemo = "true".equalsIgnoreCase(getProperty(demoConf.getPath(), "demo.isDemo"));
        return isDemo;
    }

    /**
     * Whether the product runs as the multi-tenant (MSSP) edition.
     */
    public static boolean isMSSP() {
        // Decided by the MSSP_SUPPORT feature flag, not by any setting in this class.
        return FeatureUtil.isFeatureEnabled("MSSP_SUPPORT");
    }

    /**
     * Makes sure this product has its row in ADSProducts.
     */
    public static void storeProductDetails() throws Exception {
        String productName = getProductName();
        // Does nothing when product.conf names no product or the product already has its row, so
        // it can be called at every start.
        if (productName == null || getProductId(productName) != null) {
            return;
        }
        Row row = new Row(PRODUCTS);
        row.set("PRODUCT_NAME", productName);
        // The display and tag names fall back to the product name when product.conf lacks them;
        // PRODUCT_ID is not set here.
        row.set("DISPLAY_NAME", getProductDetails().getProperty("product.display_name", productName));
        row.set("TAG_NAME", getProductDetails().getProperty("product.tag_name", productName));
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        getPersistence().add(dataObject);
    }

    /* Products */

    private static Row getProductRow(String column, Object value) {
        try {
            DataObject dataObject = getPersistence().get(PRODUCTS, new Criteria(Column.getColumn(PRODUCTS, column), value, QueryConstants.EQUAL));
            // When several rows match, only the first is returned.
            return dataObject.isEmpty() ? null : dataObject.getFirstRow(PRODUCTS);
        } catch (Exception e) {
            // A failed read is logged and reported as not found, so callers cannot tell a missing
            // product from a database error.
            LOGGER.log(Level.SEVERE, "Product with " + column + " " + value + " could not be read", e);
            return null;
        }
    }

    private static Row getProductDetailsRow(Long productId) {
        try {
            DataObject dataObject = getPersistence().get(PRODUCT_DETAILS, new Criteria(Column.getColumn(PRODUCT_DETAILS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : dataObject.getFirstRow(PRODUCT_DETAILS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Details of product " + productId + " could not be read", e);
            return null;
        }
    }

    /**
     * The id of this product.
     */
    public static Long getProductId() {
        // Null when product.conf has no product.name or that name has no ADSProducts row.
        return getProductId(getProductName());
    }

    public static Long getProductId(String productName) {
        Row row = getProductRow("PRODUCT_NAME", productName);
        return row == null ? null : (Long) row.get("PRODUCT_ID");
    }

    public static Long getProductIdByTagName(String tagName) {
        Row row = getProductRow("TAG_NAME", tagName);
        return row == null ? null : (Long) row.get("PRODUCT_ID");
    }

    /**
     * The id of the integrated product with the given sequence number.
     */
    public static Long getProductIdBySequenceNo(String sequenceNo) {
        try {
            // The sequence number is compared as the given string.
            DataObject dataObject = getPersistence().get(PRODUCT_DETAILS, new Criteria(Column.getColumn(PRODUCT_DETAILS, "SEQUENCE_ID"), sequenceNo, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(PRODUCT_DETAILS).get("PRODUCT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Product with sequence " + sequenceNo + " could not be read", e);
            return null;
        }
    }

    public static String getProductName(Long productId) {
        Row row = getProductRow("PRODUCT_ID", productId);
        return row == null ? null : (String) row.get("PRODUCT_NAME");
    }

    public static String getProductName(String productId) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text; nothing here
        // catches it.
        return getProductName(Long.valueOf(productId));
    }

    public static String getProductTagName() {
        return getProductTagName(getProductId());
    }

    public static String getProductTagName(Long productId) {
        Row row = getProductRow("PRODUCT_ID", productId);
        return row == null ? null : (String) row.get("TAG_NAME");
    }

    public static String getProductDisplayName() {
        return getProductDisplayName(getProductId());
    }

    public static String getProductDisplayName(Long productId) {
        Row row = getProductRow("PRODUCT_ID", productId);
        return row == null ? null : (String) row.get("DISPLAY_NAME");
    }

    /**
     * The product's ADSProducts and ADSProductDetails columns; empty when it is unknown.
     */
    public static JSONObject getADSProductDetails(String productName) {
        return getADSProductDetails("PRODUCT_NAME", productName);
    }

    /**
     * Like {@link #getADSProductDetails(String)}, for the product whose ADSProducts column has
     * the value.
     */
    public static JSONObject getADSProductDetails(String column, Object value) {
        // Starts empty and stays empty when no product matches or the read fails.
        JSONObject details = new JSONObject();
        Row productRow = getProductRow(column, value);
        if (productRow != null) {
            putColumns(productRow, details);
            Row detailsRow = getProductDetailsRow((Long) productRow.get("PRODUCT_ID"));
            if (detailsRow != null) {
                // Columns of ADSProductDetails are put after those of ADSProducts, so a column in
                // both tables, such as PRODUCT_ID, ends up with the details row's value.
                putColumns(detailsRow, details);
            }
        }
        return details;
    }

    private static void putColumns(Row row, JSONObject json) {
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            // Null columns are left out rather than stored, so a missing key means the column is
            // empty.
            if (value != null) {
                json.put((String) column, value);
            }
        }
    }

    /**
     * The URL an integrated product is reached at, e.g. https://host:8443.
     */
    public static String getProductURL(Long productId) {
        Row row = getProductDetailsRow(productId);
        if (row == null) {
            return null;
        }
        return constructURL(String.valueOf(row.get("PROTOCOL")), String.valueOf(row.get("HOST")), Integer.parseInt(String.valueOf(row.get("PORT"))), null).toString();
    }

    public static String getProductURL(String productName) {
        return getProductURL(getProductId(productName));
    }

    /**
     * Whether any product is integrated with this one.
     */
    public static boolean isProductIntegrated() {
        return isAnyProductIntegrated();
    }

    public static boolean isAnyProductIntegrated() {
        try {
            // Any row with IS_INTEGRATED true counts, including this product's own row if it has
            // one.
            DataObject dataObject = getPersistence().get(PRODUCT_DETAILS, new Criteria(Column.getColumn(PRODUCT_DETAILS, "IS_INTEGRATED"), Boolean.TRUE, QueryConstants.EQUAL));
            return !dataObject.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Integrated products could not be read", e);
            return false;
        }
    }

    public static boolean isProductIntegrated(Long productId) {
        // A null id is answered false without a query.
        Row row = productId == null ? null : getProductDetailsRow(productId);
        return row != null && Boolean.TRUE.equals(row.get("IS_INTEGRATED"));
    }

    public static boolean isProductIntegrated(String productName) {
        return isProductIntegrated(getProductId(productName));
    }

    /**
     * The ids of the products integrated with the named one (the product itself left out).
     */
    public static List<Long> getIntegratedProductDetailsID(String productName) {
        List<Long> productIds = new ArrayList<Long>();
        // When the named product is unknown ownId is null, nothing equals it, and every integrated
        // product is returned.
        Long ownId = getProductId(productName);
        try {
            Iterator rows = getPersistence().get(PRODUCT_DETAILS, new Criteria(Column.getColumn(PRODUCT_DETAILS, "IS_INTEGRATED"), Boolean.TRUE, QueryConstants.EQUAL)).getRows(PRODUCT_DETAILS);
            while (rows.hasNext()) {
                Long productId = (Long) ((Row) rows.next()).get("PRODUCT_ID");
                if (!productId.equals(ownId)) {
                    productIds.add(productId);
                }
            }
        } catch (Exception e) {
            // A failure part way through is logged and the ids gathered so far are returned.
            LOGGER.log(Level.SEVERE, "Integrated products could not be read", e);
        }
        return productIds;
    }

    /**
     * The name of the product this one is integrated into, named by the product parameter
     * PARENT_APP_SEQNO.
     */
    public static String getParentAppName() {
        // Each step stops at null: no PARENT_APP_SEQNO parameter, no product with that sequence
        // number, or no name for the id.
        String sequenceNo = getProductParamValue("PARENT_APP_SEQNO");
        Long parentId = sequenceNo == null ? null : getProductIdBySequenceNo(sequenceNo);
        return parentId == null ? null : getProductName(parentId);
    }

    /**
     * Whether the product was upgraded since the build recorded as the product parameter
     * PRODUCT_BUILD_NO.
     */
    public static boolean isProductUpgraded() {
        String recordedBuild = getProductParamValue("PRODUCT_BUILD_NO");
        // False when no build was recorded; true when the recorded build differs from
        // product.conf, e.g. recorded "6100" and current "6110", and also when product.conf has no
        // build number.
        return recordedBuild != null && !recordedBuild.equals(getBuildNumber());
    }

    /* Product parameters */

    private static Criteria getParamCriteria(Long productId, String paramName) {
        Criteria criteria = new Criteria(Column.getColumn(PRODUCT_PARAMS, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        // A null paramName leaves only the product condition, so the criteria match all of that
        // product's parameters.
        return paramName == null ? criteria : criteria.and(new Criteria(Column.getColumn(PRODUCT_PARAMS, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    /**
     * The value of a parameter of this product, null when it is not set.
     */
    public static String getProductParamValue(String paramName) {
        // Looks up the product id on every call; it is not cached.
        return getProductParamValue(getProductId(), paramName);
    }

    public static String getProductParamValue(String paramName, String defaultValue) {
        String value = getProductParamValue(paramName);
        return value == null ? defaultValue : value;
    }

    public static String getProductParamValue(Long productId, String paramName) {
        try {
            DataObject dataObject = getPersistence().get(PRODUCT_PARAMS, getParamCriteria(productId, paramName));
            // When several rows share the name, only the first row's value is returned.
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(PRODUCT_PARAMS).get("PARAM_VALUE");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Parameter " + paramName + " could not be read", e);
            return null;
        }
    }

    /**
     * All parameters of the product, name to value.
     */
    /**
     * Whether the parameter of the product is "true".
     */
    public static boolean getProductParamBooleanValue(Long productId, String paramName) {
        // Boolean.parseBoolean gives true only for "true" in any case; null, "yes" or "1" give
        // false.
        return Boolean.parseBoolean(getProductParamValue(productId, paramName));
    }

    public static JSONObject getProductParamValue(Long productId) {
        JSONObject params = new JSONObject();
        try {
            Iterator rows = getPersistence().get(PRODUCT_PARAMS, getParamCriteria(productId, null)).getRows(PRODUCT_PARAMS);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // org.json does not keep a null value under a key, so a parameter with an empty
                // PARAM_VALUE does not appear in the result.
                params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Parameters of product " + productId + " could not be read", e);
        }
        return params;
    }

    public static void setProductParamValue(String paramName, String value) {
        // When this product has no ADSProducts row the id becomes "null"; Long.valueOf then
        // throws, the exception is logged by the catch below, and nothing is stored.
        setProductParamValue(String.valueOf(getProductId()), paramName, value);
    }

    /**
     * Sets the parameter of the product, adding it when it is not set.
     */
    public static void setProductParamValue(String productId, String paramName, String value) {
        try {
            Long id = Long.valueOf(productId);
            DataObject dataObject = getPersistence().get(PRODUCT_PARAMS, getParamCriteria(id, paramName));
            // An unset parameter is added as a new row; a set one has its first row changed, so
            // either way a single update call below writes the data object.
            if (dataObject.isEmpty()) {
                Row row = new Row(PRODUCT_PARAMS);
                row.set("PRODUCT_ID", id);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getFirstRow(PRODUCT_PARAMS);
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            getPersistence().update(dataObject);
        } catch (Exception e) {
            // Failures, including a non-numeric productId, are logged only, so callers cannot tell
            // whether the value was stored.
            LOGGER.log(Level.SEVERE, "Parameter " + paramName + " could not be set", e);
        }
    }

    public static void removeProductParam(Long productId, String paramName) {
        removeProductParams(productId, new String[] { paramName });
    }

    public static void removeProductParams(Long productId, String[] paramNames) {
        try {
            // Both conditions are on ADSProductParams columns, which is how the delete call knows
            // which table the rows are removed from.
            Criteria criteria = new Criteria(Column.getColumn(PRODUCT_PARAMS, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(PRODUCT_PARAMS, "PARAM_NAME"), paramNames, QueryConstants.IN));
            getPersistence().delete(criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Parameters could not be removed", e);
        }
    }

    /* Users */

    /**
     * The columns of the AaaLogin row whose column has the value; empty when there is none.
     */
    public static Properties getLoginProperties(Object value, String columnName) {
        // Empty rather than null when no login matches or the read fails.
        Properties properties = new Properties();
        try {
            DataObject dataObject = getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", columnName), value, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaLogin");
                for (Object column : row.getColumns()) {
                    Object columnValue = row.get((String) column);
                    // Null columns are skipped because Properties, being a Hashtable, throws
                    // NullPointerException on a null value.
                    if (columnValue != null) {
                        properties.put(column, columnValue);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Login with " + columnName + " " + value + " could not be read", e);
        }
        return properties;
    }

    public static Properties getUserDetails(Long userId) {
        return getLoginProperties(userId, "USER_ID");
    }

    public static Long getLoginId(Long userId, String domainName) {
        // With a null domainName the first login of the user in any domain is used.
        Properties login = getLoginOf("USER_ID", userId, domainName);
        return login == null ? null : (Long) login.get("LOGIN_ID");
    }

    public static Long getUserId(String loginName, String domainName) {
        Properties login = getLoginOf("NAME", loginName, domainName);
        return login == null ? null : (Long) login.get("USER_ID");
    }

    private static Properties getLoginOf(String column, Object value, String domainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", column), value, QueryConstants.EQUAL);
            // The domain condition is added only when a domain is given.
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            }
            DataObject dataObject = getPersistence().get("AaaLogin", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("AaaLogin");
            Properties login = new Properties();
            // The ids are stored as the Long values of the row, so callers read them back with a
            // cast rather than getProperty.
            login.put("LOGIN_ID", row.get("LOGIN_ID"));
            login.put("USER_ID", row.get("USER_ID"));
            return login;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Login could not be read", e);
            return null;
        }
    }

    /* Server and URLs */

    /**
     * This server's host name and the port and protocol of its web server, from conf/server.xml
     * (the first HTTPS connector, else the first one).
     */
    public static JSONObject getServerDetails() throws Exception {
        JSONObject details = new JSONObject();
        // The local host lookup can throw, and that exception reaches the caller; a missing
        // server.xml only leaves out PORT and PROTOCOL.
        details.put("HOST_NAME", InetAddress.getLocalHost().getCanonicalHostName());
        File serverXml = getConfFile("server.xml");
        if (serverXml.isFile()) {
            String content = new String(java.nio.file.Files.readAllBytes(serverXml.toPath()), "UTF-8");
            // Each Connector start tag is found by a pattern over the raw file text; the XML is
            // not parsed.
            Matcher connectors = Pattern.compile("<Connector\\b[^>]*>").matcher(content);
            String chosen = null;
            boolean https = false;
            // The loop stops at the first HTTPS connector; before that the first connector is
            // kept. E.g. an HTTP connector on 8080 followed by an SSL one on 8443 gives PORT
            // "8443" and PROTOCOL "https".
            while (connectors.find() && !https) {
                https = isHttpsConnector(connectors.group());
                if (chosen == null || https) {
                    chosen = connectors.group();
                }
            }
            if (chosen != null) {
                Matcher port = Pattern.compile("port\\s*=\\s*\"(\\d+)\"").matcher(chosen);
                if (port.find()) {
                    // PORT is stored as the text of the attribute, not as a number; a tag without
                    // a quoted numeric port leaves PORT out.
                    details.put("PORT", port.group(1));
                }
                details.put("PROTOCOL", isHttpsConnector(chosen) ? "https" : "http");
            }
        }
        return details;
    }

    private static boolean isHttpsConnector(String connector) {
        // The (?s) flag lets the match run across line breaks inside a tag; either
        // SSLEnabled="true" or scheme="https" marks the connector as HTTPS.
        return connector.matches("(?s).*(SSLEnabled\\s*=\\s*\"true\"|scheme\\s*=\\s*\"https\").*");
    }

    /**
     * Whether the host names or addresses this machine.
     */
    public static boolean isSameHost(String host) {
        if (host == null) {
            return false;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                // True for loopback and wildcard addresses, and for any address bound to a network
                // interface of this machine.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A name that cannot be resolved is logged at fine level and counts as another host.
            LOGGER.log(Level.FINE, "Host " + host + " could not be resolved", e);
        }
        return false;
    }

    public static StringBuilder constructURL(String protocol, String host, int port, String context) {
        StringBuilder url = new StringBuilder();
        url.append(protocol.toLowerCase(Locale.ENGLISH)).append("://").append(host).append(':').append(port);
        if (context != null && !context.isEmpty() && !"/".equals(context)) {
            url.append(context.startsWith("/") ? "" : "/").append(context);
        }
        return url;
    }

    public static StringBuilder constructURL(String protocol, String host, int port, String context, String path) {
        StringBuilder url = constructURL(protocol, host, port, context);
        if (path != null) {
            // The path goes after the context with one slash added if it lacks one, e.g. context
            // "ads" and path "api" give ".../ads/api".
            url.append(path.startsWith("/") ? "" : "/").append(path);
        }
        return url;
    }

    /**
     * The URL of the PROTOCOL, HOST (or SERVER_NAME), PORT and CONTEXT of the settings.
     */
    public static StringBuilder constructURL(JSONObject settings) {
        // HOST wins over SERVER_NAME; without either the host is appended as the text "null".
        String host = settings.optString("HOST", settings.optString("SERVER_NAME", null));
        return constructURL(settings.optString("PROTOCOL", "http"), host, settings.optInt("PORT"), settings.optString("CONTEXT", null));
    }

    /* Requests and responses */

    public static void setResponseJSON(HttpServletResponse response, String json) {
        writeResponse(response, "application/json;charset=UTF-8", json);
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject json) {
        setResponseJSON(response, json.toString());
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        writeResponse(response, "text/html;charset=UTF-8", text);
    }

    /**
     * Writes the text with the given content type.
     */
    public static void setResponseText(HttpServletResponse response, String contentType, String text) {
        writeResponse(response, contentType, text);
    }

    /**
     * A failure to write (e.g. the client went away) is logged; the caller has nothing left to do.
     */
    private static void writeResponse(HttpServletResponse response, String contentType, String text) {
        try {
            // The content type and encoding are set before getWriter is first called, since the
            // writer's charset is fixed once it is obtained.
            response.setContentType(contentType);
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(text);
            response.getWriter().flush();
        } catch (java.io.IOException e) {
            LOGGER.log(Level.WARNING, "The response could not be written", e);
        }
    }

    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the first cookie with the name is returned, and names are compared
                // case-sensitively.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static void setCookie(HttpServletResponse response, String name, String value, boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        // The path "/" sends the cookie with every request to the host; no maximum age is set, so
        // it lasts only for the browser session.
        cookie.setPath("/");
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    /**
     * The address, operating system and browser of the client of the request.
     */
    public static JSONObject getClientDetails(HttpServletRequest request) {
        // The operating system and browser come from the User-Agent header; CLIENT_IP is the
        // address of the direct peer, which behind a proxy is the proxy.
        JSONObject details = com.calvodex.ads.fw.common.util.CommonUtil.getClientDetails(request.getHeader("User-Agent"));
        details.put("CLIENT_IP", request.getRemoteAddr());
        return details;
    }

    public static String getJSONString(Properties properties) {
        JSONObject json = new JSONObject();
        // stringPropertyNames covers only keys and values that are both strings, including
        // defaults.
        for (String name : properties.stringPropertyNames()) {
            json.put(name, properties.getProperty(name));
        }
        // The second pass adds the entries the first skipped, such as the Long ids
        // getLoginProperties stores.
        for (Object key : properties.keySet()) {
            if (!json.has(String.valueOf(key))) {
                json.put(String.valueOf(key), properties.get(key));
            }
        }
        return json.toString();
    }

    /**
     * The text with the characters that would end or break a JavaScript string escaped.
     */
    public static String encodeJavaScript(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only letters, digits, space and . , _ - pass through; letters include non-ASCII
            // ones.
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '_' || c == '-') {
                encoded.append(c);
            } else {
                encoded.append(String.format("\\u%04x", (int) c));
            }
        }
        return encoded.toString();
    }

    /* Files and resources */

    /**
     * The value of the key in the properties file, null when the file or key is missing.
     */
    public static String getProperty(String fileName, String key) {
        File file = new File(fileName);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            // A read failure is logged and the key is looked up in whatever was loaded, usually
            // giving null.
            LOGGER.log(Level.SEVERE, "Could not read " + fileName, e);
        }
        return properties.getProperty(key);
    }

    private static String getProperty(File file, String key) {
        return getProperty(file.getPath(), key);
    }

    /**
     * Sets the keys of the JSON to its values in the properties file.
     */
    public static void updateProperties(String fileName, JSONObject properties) throws Exception {
        Properties fileProperties = new Properties();
        File file = new File(fileName);
        // Keys already in the file and not in the JSON are kept; a missing file is created by the
        // write below.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                fileProperties.load(in);
            }
        }
        for (String key : properties.keySet()) {
            // Values are written as text, so JSONObject.NULL becomes "null".
            fileProperties.setProperty(key, String.valueOf(properties.get(key)));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole file is rewritten by Properties.store, so its original comments and key
            // order are lost; read and write failures are thrown to the caller.
            fileProperties.store(out, null);
        }
    }

    public static void closeSilently(AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        // Each resource is closed in turn; a failing close is logged and does not stop the rest.
        for (AutoCloseable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Could not close " + resource, e);
            }
        }
    }

    public static void closeSilently(DataSet dataSet, Connection connection) {
        try {
            // The data set is closed before its connection.
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not close the data set", e);
        }
        // The connection is wrapped in an array so the varargs overload is the one called.
        closeSilently(new AutoCloseable[] { connection });
    }
}
