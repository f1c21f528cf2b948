/*
 * Serves server-level settings and identity. A static block loads three config files from the conf
 * folder under the server.home system property into one shared Properties object, which the
 * getProperty methods and isDemo read. Host name and canonical host name are resolved on first use
 * and cached in static fields; getPortAndProtocol builds the server URL from the canonical name
 * plus the HTTP or SSL port. The class also generates and hashes API keys and rewrites demo
 * strings using report ids looked up in the database.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class AdapterServerUtilsOp extends AdapterServerUtilsBase {

    private static final Logger LOGGER = Logger.getLogger(AdapterServerUtilsOp.class.getName());
    /**
     * Filled once by the static block. The files load in order and Properties.load overwrites
     * existing keys, so a key in demo.conf beats the same key in product.conf.
     */
    private static final Properties DSP_PROPERTY;
    /**
     * An empty string marks a value not yet resolved; the static getters fill these fields on
     * first use.
     */
    private static String dspSeverName = "";
    private static String dspServerCanonicalHostName = "";

    static {
        
        DSP_PROPERTY = new Properties();
        // If server.home is not set, concatenation turns it into the text null at the start of
        // each path.
        String conf = System.getProperty("server.home") + File.separator + "conf" + File.separator;
        loadProperties(conf + "product.conf");
        loadProperties(conf + "cp.properties");
        loadProperties(conf + "demo.conf");
        
    }
    
    private static void loadProperties(String fileName){
        
        LOGGER.log(java.util.logging.Level.INFO, "Loading dsp configuration from {0}", fileName);
        
        try(FileReader fileReader = new FileReader(fileName);){
            DSP_PROPERTY.load(fileReader);
        }catch(Exception e){
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception while loading configurations ", e);
            // Throwing from code run by the static block makes class initialization fail, so one
            // missing or unreadable file prevents the class from loading at all.
            throw new RuntimeException(e);
        }
    }

    public static String dspServerName() throws UnknownHostException {
        if (dspSeverName == "") {
            dspSeverName= resolveDspServerName();
        }
        return dspSeverName;
    }

    private static String resolveDspServerName() throws UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		String hostString = addr.getHostName();
		// Keeps only the first dot-separated label, so app01.corp.local gives app01.
		String[] host = hostString.split("\\.");
		return host[0];
    }

    public static String dspServerCanonicalName() {

        if (dspServerCanonicalHostName == "") {

            try {
                dspServerCanonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException ex) {
                LOGGER.log(java.util.logging.Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            }
        }
        return dspServerCanonicalHostName;
    }

    @Override
    public String getProperty(String key) {
        return DSP_PROPERTY.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return DSP_PROPERTY.getProperty(key, defaultValue);
    }

    @Override
    public JSONObject getPortAndProtocol() {

        JSONObject returnJSON = new JSONObject();
        try {
            String port = Integer.toString(Integer.valueOf(SDInstallUtil.getWebServerPort()));
            String protocol = "http";
            String dspServer = dspServerCanonicalName();

            // Starts from http with the web server port; when the SSL check passes, both the
            // protocol and the port are switched together.
            if (FAPPersUtil.checkSSL()) {
                protocol = "https";
                port = Integer.toString(Integer.valueOf(SDInstallUtil.getSSLPort()));
            }
            returnJSON.put("SERVER_PORT", port);
            returnJSON.put("SERVER_PROTOCOL", protocol);
            returnJSON.put("DSP_SERVER", dspServer);
            returnJSON.put("DSP_SERVER_URL", protocol + "://" + dspServer + ":" + port);


        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return returnJSON;
    }

    @Override
    public String generateDSPKey() {
        String dspkey = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        
        // Passes an alphabet of uppercase letters and digits, with length argument 15, to
        // CasbSecureParams.genKey. Only the hideToSecure form of the result is logged.
        String zapiKey = CasbSecureParams.genKey(dspkey, 15);
        String maskedZapiKey = CasbCommonUtils.hideToSecure(zapiKey,4,4);
        LOGGER.info("Casb_Op - generateDSPKey - DSP_KEY : " + maskedZapiKey);
        return zapiKey;
    }

    @Override
    public String generateEncApiKey(String dspKey, String alias) {
        // Joins the key and alias with a double underscore and returns the 32-character lowercase
        // hex MD5 of that text, so the same pair always gives the same value.
        String encApiKey = dspKey + "__" + alias;
        encApiKey = DigestUtils.md5Hex(encApiKey);
        String maskedEncApiKey = CasbCommonUtils.hideToSecure(encApiKey,4,4);
        LOGGER.info("Casb_Op - generateEncApiKey - ENC_API_KEY : " + maskedEncApiKey);
        return encApiKey;
    }

    @Override
    public String regenerateDSPKey(String oldKey) {
        // The old key is not consulted; a fresh key is produced exactly as in generateDSPKey.
        String newKey = generateDSPKey();
        return newKey;
    }
    
     
    @Override
    public Boolean isDemo() {
        // A missing demo.isDemo property makes this throw NullPointerException; the match is exact
        // and case-sensitive.
        return getProperty("demo.isDemo").equals("true");
    }
    
    @Override
    public Long queryIdWithReportName(String reportName) throws DataAccessException {
        Criteria c1 = new Criteria(Column.getColumn("DspReports", "REPORT_NAME"), reportName, QueryConstants.EQUAL);
	DataObject dob = DBUtils.getPersistence().get("DspReports", c1);
        // Reads REPORT_ID from the first matching DspReports row and parses it as a long.
        return Long.parseLong(dob.getFirstValue("DspReports", "REPORT_ID").toString());
    }
    
    private String queryReportId(String id) throws DataAccessException{
        // Removes every id_ occurrence, so id_casb_201 is matched as REPORT_VIEW_NAME casb_201,
        // and returns that view's REPORT_ID as text.
        id = id.replace("id_", "");
        Criteria c1 = new Criteria(Column.getColumn("DspReportViews", "REPORT_VIEW_NAME"), id, QueryConstants.EQUAL);
	DataObject dob = DBUtils.getPersistence().get("DspReportViews", c1);
        id = dob.getFirstValue("DspReportViews", "REPORT_ID").toString();
        return id;
    }
    
    @Override
    public String demoDataMapping(String demoString) throws DataAccessException{
        HashMap<String, String> route_map = new HashMap<>();
        route_map.put("name_appauthorized", "webgateway.configuration.appauthorized");
        route_map.put("name_appbanned", "webgateway.configuration.appbanned");
        route_map.put("name_casb_reports", "webgateway.reports.report");
        String[] arrID = {"id_casb_201","id_casb_106","id_casb_105","id_casb_301","id_casb_303","id_casb_602"};
        // Each listed placeholder costs one database lookup, even when it does not appear in
        // demoString.
        for (String id : arrID) {
            demoString = demoString.replace(id, queryReportId(id));
        }
        // Route names are then replaced with dotted route keys. HashMap iteration order does not
        // matter here because no key contains another.
        for(Map.Entry<String, String> route : route_map.entrySet()) {
            demoString = demoString.replace(route.getKey(), route.getValue());
        }
        return demoString;
    }

}
