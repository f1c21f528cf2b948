/*
 * Sends text messages through whichever SMS provider is currently selected in the database, and
 * reports each outcome as JSON. Both public send methods call send, which starts from a failure
 * result listing every number. It then loads the selected provider, builds its settings from the
 * provider's API settings row plus any configured proxy, and creates the provider class by name.
 * After the provider runs, send copies its outcome into the result. No failure is thrown to the
 * caller; each one ends up in statusMessage as a message key.
 */
package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends text messages through the selected provider: the ADSSMSProvider row whose
 * ADSSMSServerConfig row is IS_SELECTED, with the settings of its ADSSMSAPISettings row. A send
 * reports isMsgSent, failedNums and statusMessage.
 */
public class SMSHandler {

    private static final Logger LOGGER = Logger.getLogger(SMSHandler.class.getName());

    private SMSHandler() {
    }

    /**
     * Only the first IS_SELECTED config row is used; null means no provider is selected or the
     * referenced provider row is gone.
     */
    private static Row getSelectedProvider() throws Exception {
        DataObject configDO = DBHandler.getPersistenceObject().get("ADSSMSServerConfig", new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), Boolean.TRUE, 0));
        if (configDO.isEmpty()) {
            return null;
        }
        Object providerId = configDO.getFirstValue("ADSSMSServerConfig", "PROVIDER_ID");
        DataObject providerDO = DBHandler.getPersistenceObject().get("ADSSMSProvider", new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_ID"), providerId, 0));
        return providerDO.isEmpty() ? null : providerDO.getFirstRow("ADSSMSProvider");
    }

    public static boolean isSMSConfigured() {
        try {
            // A database error reads as "not configured" rather than propagating.
            return getSelectedProvider() != null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the SMS settings", e);
            return false;
        }
    }

    /** Sends MESSAGE to MOBILE_NOS (a JSON array). */
    public static JSONObject sendBulkSMS(JSONObject smsDetails) {
        JSONArray numbers = smsDetails.optJSONArray("MOBILE_NOS");
        // A missing MOBILE_NOS gives an empty array, so the send goes out with no numbers.
        String[] mobileNos = new String[numbers == null ? 0 : numbers.length()];
        for (int i = 0; i < mobileNos.length; i++) {
            mobileNos[i] = numbers.getString(i);
        }
        // optString yields "" when MESSAGE is absent.
        return send(mobileNos, smsDetails.optString("MESSAGE"));
    }

    /** The send result as JSON text. */
    public static String sendSMS(String[] mobileNos, String message) {
        return send(mobileNos, message).toString();
    }

    private static JSONObject send(String[] mobileNos, String message) {
        JSONObject result = new JSONObject();
        // The result starts as a total failure, so any early return or exception reports every
        // number as failed.
        result.put("isMsgSent", false);
        result.put("failedNums", new JSONArray(Arrays.asList(mobileNos)));
        try {
            Row provider = getSelectedProvider();
            if (provider == null) {
                result.put("statusMessage", "ads.sms.no_provider_configured");
                return result;
            }
            Properties providerProps = new Properties();
            DataObject apiDO = DBHandler.getPersistenceObject().get("ADSSMSAPISettings",
                    new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), provider.get("PROVIDER_ID"), 0));
            if (!apiDO.isEmpty()) {
                Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");
                for (Object column : apiRow.getColumns()) {
                    Object value = apiRow.get((String) column);
                    // Properties rejects null values, so empty columns are stored as "".
                    providerProps.put(column, value != null ? value : "");
                }
            }
            JSONObject proxy = ProxyHandler.getProxySettings();
            // Proxy settings are passed only when a server name is set; each value is converted to
            // a string.
            if (proxy != null && !proxy.optString("SERVER_NAME", "").isEmpty()) {
                Properties proxySettings = new Properties();
                for (Iterator<String> keys = proxy.keys(); keys.hasNext();) {
                    String key = keys.next();
                    proxySettings.put(key, String.valueOf(proxy.get(key)));
                }
                providerProps.put("PROXY_SETTINGS", proxySettings);
            }
            Properties msgProps = new Properties();
            // NUMBERS is stored as the String[] itself, not as text.
            msgProps.put("NUMBERS", mobileNos);
            msgProps.put("MESSAGE", message);
            // A new provider instance is made on every send from the trimmed CLASS_NAME, so no
            // provider state carries over between sends.
            SMSProvider smsProvider = (SMSProvider) Class.forName(((String) provider.get("CLASS_NAME")).trim()).newInstance();
            smsProvider.setSMSProperties(providerProps, msgProps);
            smsProvider.sendSMS();
            List<String> failed = smsProvider.getFailedNumbers();
            boolean sent = smsProvider.isMsgSent();
            result.put("isMsgSent", sent);
            // On success the provider's own failed list is reported. On failure every number is
            // reported, whatever the provider listed.
            result.put("failedNums", new JSONArray(sent ? failed : Arrays.asList(mobileNos)));
            result.put("statusMessage", smsProvider.getDeliveryStatus());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SMS could not be sent", e);
            // Replaces any status the provider set, while isMsgSent and failedNums keep their last
            // values.
            result.put("statusMessage", "ads.sms.send_failed");
        }
        return result;
    }
}
