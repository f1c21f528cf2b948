/*
 * Helpers for the SSL admin settings. One builds a certificate settings object from request
 * parameters, and one seeds the server.xml SSL connector with TLS protocols. The rest build
 * checkbox lists of TLS versions and cipher suites through the shared getDropDownListMap, whose
 * flag picks the mandatory list: 0 for versions, 1 for ciphers.
 */
package com.calvodex.dsp.framework.component.admin.sslconnection;

import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.dsp.framework.utils.RSAKeyPairGenerator;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SSLConnectionUtil {

    /**
     * Order sets each version's OBJECT_ID in the checkbox list, and the same list is written to
     * server.xml when no protocols are set.
     */
    private static final String[] ALL_TLS_VERSIONS = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    /**
     * Some parameters are stored under other keys, for example CITY becomes LOCALITY. The password
     * arrives encrypted and is decrypted with the RSA key pair before storing. Missing values get
     * defaults: key length 2048, SAN_NAMES the common name (also when empty), RSA, validity 90.
     * The numeric defaults are stored as numbers, while values that were supplied stay strings.
     */
    public static JSONObject getSSLSettings(HttpServletRequest request) throws Exception{
        JSONObject sslSettings = new JSONObject();

        String cn = request.getParameter("COMMON_NAME");
        sslSettings.put("COMMON_NAME", cn);

        sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
        sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
        sslSettings.put("LOCALITY", request.getParameter("CITY"));
        sslSettings.put("STATE", request.getParameter("STATE"));
        sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));

        String password = request.getParameter("PASSWORD");
        password = RSAKeyPairGenerator.getInstance().decrypt(password);
        sslSettings.put("PASSWORD", password);

        String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
        sslSettings.put("KEY_LENGTH", pkl != null ? pkl : 2048);

        String sanNames = request.getParameter("SAN_NAMES");
        sslSettings.put("SAN_NAMES", sanNames != null && !Objects.equals(sanNames, "") ? sanNames : cn);

        String alg = request.getParameter("SIGN_ALG");
        sslSettings.put("SIGN_ALG", alg != null ? alg : "RSA");//By default RSA is selected

        String validity = request.getParameter("VALIDITY");
        sslSettings.put("VALIDITY", validity != null? validity : 90);//Default validity is 90

        return sslSettings;
    }


    /**
     * Only when the SSL connector's sslEnabledProtocols is missing or empty is it set to
     * TLSv1,TLSv1.1,TLSv1.2, and the file is rewritten only if that update succeeds, so an
     * existing list is kept.
     */
    public static void handleTLSEntry() {
		XMLHandler serverXML = new XMLHandler("server.xml");
		String tlsVersions = serverXML.getConnectionSettings("name", "SSL", "sslEnabledProtocols");
		if (tlsVersions == null || tlsVersions.length() == 0) {
			boolean status = serverXML.updateConnectionSettings("name", "SSL", "sslEnabledProtocols", String.join(",", ALL_TLS_VERSIONS));
			if (status) {
				serverXML.writeToFile();
			}
		}
	}

    public static List<HashMap<String, Object>> getTLSVersionsMap(final String tlsVersions) {
        return getDropDownListMap(ALL_TLS_VERSIONS, tlsVersions, 0);
    }

    public static List<String> minimumTLSVersions() {
        return Arrays.asList("TLSv1.2".split(","));
    }

    /**
     * The choices are the JVM's default server cipher suites, so the list depends on the runtime.
     */
    public static List<HashMap<String, Object>> getCipherSuitesMap(final String selectedCiphers) {
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        String[] defaultCiphers = ssf.getDefaultCipherSuites();
        return getDropDownListMap(defaultCiphers, selectedCiphers, 1);
    }

    /**
     * These are forced on only if the JVM's default suites contain them, because
     * getDropDownListMap walks only the default list.
     */
    public static List<String> minimumCipherSuites() {
        return Arrays.asList(("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384," +
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256," +
                "TLS_RSA_WITH_AES_256_CBC_SHA").split(","));
    }

    /**
     * Each entry gets its index, its name, a checked flag when it appears in the comma-separated
     * selection (null selects nothing) and a mandatory flag. A mandatory entry is checked
     * regardless of the selection: with selection "TLSv1", TLSv1 is checked, TLSv1.1 is not, and
     * TLSv1.2 is checked and mandatory.
     */
    private static List<HashMap<String, Object>> getDropDownListMap(final String[] defaultList, final String selectedList, int flag) {
        List<HashMap<String, Object>> mapList = new ArrayList<>();
        List<String> temp;
        if (selectedList != null)
            temp = Arrays.asList(selectedList.split(","));
        else
            temp = new ArrayList<>();
        List<String> minList = flag == 0 ? minimumTLSVersions() : minimumCipherSuites();
        for (int i = 0; i < defaultList.length; i++) {
            HashMap<String, Object> versionMap = new HashMap<>();
            String value = defaultList[i];
            versionMap.put(SSLConstants.OBJECT_ID, i);
            versionMap.put(SSLConstants.OBJECT_NAME, value);
            if (temp.contains(value))
                versionMap.put(SSLConstants.CHECKBOX_VALUE, true);
            else
                versionMap.put(SSLConstants.CHECKBOX_VALUE, false);
            if (minList.contains(value)) {
                versionMap.put(SSLConstants.CHECKBOX_VALUE, true);
                versionMap.put(SSLConstants.IS_MANDATORY, true);
            } else
                versionMap.put(SSLConstants.IS_MANDATORY, false);
            mapList.add(versionMap);
        }

        AdapterI18NBase rb = I18NUtils.getInstance();
        String allList = rb.getString("fap.common.text.filter_link.all") + " ";
        if (flag == 0) {
            allList += rb.getString("dsp.audit.Connection_FileAuditPlus_message10");
        } else {
            allList += rb.getString("dsp.audit.Connection_FileAuditPlus_message11");
        }

        HashMap<String, Object> versionMap = new HashMap<>();
        // The closing "all" entry takes the next index and is checked when the selection has as
        // many names as the defaults; it compares counts, not names.
        versionMap.put(SSLConstants.OBJECT_ID, defaultList.length);
        versionMap.put(SSLConstants.OBJECT_NAME, allList);
        if (temp.size() == defaultList.length)
            versionMap.put(SSLConstants.CHECKBOX_VALUE, true);
        else
            versionMap.put(SSLConstants.CHECKBOX_VALUE, false);
        versionMap.put(SSLConstants.IS_MANDATORY, false);
        mapList.add(versionMap);
        return mapList;
    }

}
