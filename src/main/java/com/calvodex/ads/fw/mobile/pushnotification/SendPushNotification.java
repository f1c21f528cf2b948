/*
 * Pushes notification messages to users' registered devices by posting JSON to an HTTPS gateway,
 * with one request per device. getGateway supplies the sender: a gateway set through setGateway,
 * or else one built from the product parameters on each call. sendNotification reads the
 * registrations for the login ids through PNEnrollmentHandler, pairs each with that user's message
 * from pnUserProps, sends it and records a delivery entry. The bulk methods build one message
 * body, map every listed user to it and then delegate to sendNotification. The shared INSTANCE
 * holds the only mutable state, the gateway, guarded by its monitor.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Sends push notifications to the registered devices of users through the push gateway (product
 * parameters PUSH_NOTIFICATION_GATEWAY_URL, which must be https, and PUSH_NOTIFICATION_GATEWAY_KEY).
 * Each device gets a POST of {PLATFORM, DEVICE_TOKEN, APP_BUNDLE_ID, TITLE, BODY, DATA}.
 * The answer is {STATUS: "success" or a message key, DELIVERY_DETAILS: [{NAME, DOMAIN_NAME,
 * DEVICE_TOKEN, DEVICE_MODEL, PROVIDER_NAME, STATUS, SENT_TIME, DELIVERED_TIME}], and for a
 * platform whose gateway credentials were refused, PLATFORM_AUTHENTICATION_FAILURE}.
 */
public class SendPushNotification implements PushNotificationConstants {

    private static final Logger LOGGER = Logger.getLogger(SendPushNotification.class.getName());

    private static final SendPushNotification INSTANCE = new SendPushNotification();

    /**
     * 15000 ms (15 s) applies separately to connecting and to reading the response.
     */
    static final int TIMEOUT_MILLIS = 15000;

    /** Sends one message to one device; replaceable for tests. */
    interface Gateway {
        int send(JSONObject message) throws Exception;
    }

    /**
     * Null until setGateway is called; while it is null, getGateway builds an HTTP sender on each
     * call.
     */
    private Gateway gateway;

    SendPushNotification() {
    }

    public static SendPushNotification getInstance() {
        return INSTANCE;
    }

    synchronized void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    synchronized Gateway getGateway() {
        // An injected gateway takes precedence over the product parameters.
        if (gateway != null) {
            return gateway;
        }
        final String url = CommonUtil.getProductParamValue(GATEWAY_URL_PARAM);
        if (url == null || !url.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
            return null;
        }
        final String key = CommonUtil.getProductParamValue(GATEWAY_KEY_PARAM);
        // The lambda captures url and key as read now, so a later change of the parameters affects
        // only gateways obtained after it.
        return message -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The key is sent as a bearer token only when the parameter has a value.
                if (key != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + key);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only the status code is returned to the caller; the response body is not read
                // here.
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        };
    }

    /**
     * Sends each user's own message (pnUserProps: login id to getMessageBody) to the user's
     * devices, skipping the message's EXEMPTED_DEVICE_TOKEN. The users are named by their login
     * ids; domainNames (the product's domains) only accompanies the request.
     */
    public JSONObject sendNotification(Long[] loginIds, JSONObject pnUserProps, ArrayList mobUserList, String domainNames) {
        JSONObject result = new JSONObject();
        JSONArray deliveryDetails = new JSONArray();
        // The gateway is fetched once per call, so every device in this call goes through the same
        // sender.
        Gateway sender = getGateway();
        if (sender == null) {
            result.put("STATUS", PN_GATEWAY_NOT_CONFIGURED);
            result.put("DELIVERY_DETAILS", deliveryDetails);
            result.put("PN_SENT_DEVICE_COUNT", 0);
            return result;
        }
        int sent = 0;
        try {
            // Passing null for the domains means getRegistrations applies no domain filter.
            for (JSONObject registration : PNEnrollmentHandler.getRegistrations(loginIds, null)) {
                JSONObject body = pnUserProps == null ? null : pnUserProps.optJSONObject(String.valueOf(registration.get("LOGIN_ID")));
                // Users with no entry in pnUserProps are skipped, so a registration gets a message
                // only if its login id, as text, is a key there.
                if (body == null) {
                    continue;
                }
                // The exempt set is rebuilt for each registration because each user's body may
                // list different tokens.
                Set<String> exempted = new HashSet<>();
                JSONArray exemptedTokens = body.optJSONArray("EXEMPTED_DEVICE_TOKEN");
                for (int i = 0; exemptedTokens != null && i < exemptedTokens.length(); i++) {
                    exempted.add(exemptedTokens.optString(i));
                }
                String token = registration.optString("DEVICE_TOKEN");
                if (token.isEmpty() || exempted.contains(token)) {
                    continue;
                }
                JSONObject message = new JSONObject();
                message.put("PLATFORM", registration.getString("PLATFORM"));
                message.put("DEVICE_TOKEN", token);
                message.put("APP_BUNDLE_ID", registration.optString("APP_BUNDLE_ID"));
                message.put("TITLE", body.optString("TITLE"));
                message.put("BODY", body.optString("BODY"));
                message.put("DATA", body.optJSONObject("CUSTOM_ATTRIBUTES") == null ? new JSONObject() : body.getJSONObject("CUSTOM_ATTRIBUTES"));
                long sentTime = System.currentTimeMillis();
                String status = PN_SENT_FAILURE;
                try {
                    int code = sender.send(message);
                    // Any 2xx code counts as sent. A 401 or 403 marks the platform, for example
                    // IOS_AUTHENTICATION_FAILURE with
                    // ads.push_notification.ios_authentication_failure. Other codes and exceptions
                    // leave this delivery failed, and the loop goes on.
                    if (code >= 200 && code < 300) {
                        status = PN_SENT_SUCCESS;
                        sent++;
                    } else if (code == 401 || code == 403) {
                        result.put(registration.getString("PLATFORM") + AUTHENTICATION_FAILURE_SUFFIX,
                                "ads.push_notification." + registration.getString("PLATFORM").toLowerCase(Locale.ENGLISH) + "_authentication_failure");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Push notification not sent", e);
                }
                JSONObject delivery = new JSONObject();
                delivery.put("NAME", registration.opt("NAME"));
                delivery.put("DOMAIN_NAME", registration.opt("DOMAIN_NAME"));
                delivery.put("DEVICE_TOKEN", token);
                delivery.put("DEVICE_MODEL", registration.optString("DEVICE_MODEL"));
                delivery.put("PROVIDER_NAME", registration.getString("PLATFORM"));
                delivery.put("STATUS", status);
                delivery.put("SENT_TIME", sentTime);
                // DELIVERED_TIME is taken after the gateway call returns, so DELIVERED_TIME minus
                // SENT_TIME is the duration of the request.
                delivery.put("DELIVERED_TIME", System.currentTimeMillis());
                deliveryDetails.put(delivery);
            }
            result.put("STATUS", "success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Push notifications not sent", e);
            result.put("STATUS", PN_SENT_FAILURE);
        }
        result.put("DELIVERY_DETAILS", deliveryDetails);
        result.put("PN_SENT_DEVICE_COUNT", sent);
        return result;
    }

    /**
     * Sends one message to the devices of every user in mobUserList (login ids); the answer also
     * has PN_SENT_DEVICE_COUNT.
     */
    public JSONObject sendBulkNotification(String subject, String message, JSONObject customAttribs, ArrayList mobUserList, String domainNames) {
        List<Long> loginIds = new ArrayList<>();
        JSONObject pnUserProps = new JSONObject();
        JSONObject body = PNEnrollmentHandler.getMessageBody(subject, message, customAttribs);
        if (mobUserList != null) {
            for (Object loginId : mobUserList) {
                if (loginId != null) {
                    // Each entry is parsed from its text, so a non-numeric entry throws
                    // NumberFormatException out of this method; every user maps to the same body
                    // object.
                    Long id = Long.valueOf(String.valueOf(loginId));
                    loginIds.add(id);
                    pnUserProps.put(String.valueOf(id), body);
                }
            }
        }
        return sendNotification(loginIds.toArray(new Long[0]), pnUserProps, mobUserList, domainNames);
    }

    /**
     * As sendBulkNotification, for the devices of users of one domain (the users' login ids
     * already say whose devices).
     */
    public JSONObject sendBulkNotificationToDevices(String subject, String message, JSONObject customAttribs, ArrayList mobUserList, String domainName) {
        // The single domain name is passed on in the domainNames position, with the same effect as
        // in sendBulkNotification.
        return sendBulkNotification(subject, message, customAttribs, mobUserList, domainName);
    }
}
