/*
 * Sends one log entry to the enabled log-forwarding profiles and counts how many accepted it.
 * Every public sendMessage overload leads to the private one. That method reads the profiles from
 * LogForwardHandler and skips any that are disabled, have no FORWARDER_CLASS or, when names are
 * given, are not named. forward keeps one instance per class name in a shared cache and calls its
 * sendMessage(HashMap, HashMap) by reflection.
 */
package com.calvodex.ads.fw.logforward;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards a log entry to the enabled log-forwarding profiles: each profile's FORWARDER_CLASS (a
 * class with sendMessage(HashMap log, HashMap config)) formats and sends it.
 */
public class LogForwarderAPI {

    private static final Logger LOGGER = Logger.getLogger(LogForwarderAPI.class.getName());
    private static final LogForwarderAPI INSTANCE = new LogForwarderAPI();
    /**
     * An entry is added on the first use of each class name and read under this map's lock; a
     * class that fails to load or instantiate is not cached, so it is tried again next time.
     */
    private final HashMap<String, Object> forwarders = new HashMap<String, Object>();

    private LogForwarderAPI() {
    }

    public static LogForwarderAPI getInstance() {
        return INSTANCE;
    }

    /** Sends the entry to every enabled profile; the number of profiles that took it. */
    public int sendMessage(JSONObject log) {
        return sendMessage(log, (Collection<String>) null);
    }

    /** Sends the entry, stamped with the event time (epoch millis) as TIME, to every enabled profile. */
    public int sendMessage(JSONObject log, long time) {
        // The toString round trip copies the entry, so TIME is never added to the caller's object.
        JSONObject stamped = new JSONObject(log.toString());
        stamped.put("TIME", time);
        return sendMessage(stamped, (Collection<String>) null);
    }

    public int sendMessage(JSONObject log, List<String> profileNames) {
        // The cast selects the private overload; without it this call would resolve to this same
        // method.
        return sendMessage(log, (Collection<String>) profileNames);
    }

    private int sendMessage(JSONObject log, Collection<String> profileNames) {
        int sent = 0;
        try {
            JSONArray configs = LogForwardHandler.getInstance().getAllConfigs();
            HashMap<String, Object> entry = new HashMap<String, Object>(log.toMap());
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.getJSONObject(i);
                if (!Boolean.parseBoolean(config.optString("IS_ENABLED")) || config.optString("FORWARDER_CLASS", "").isEmpty()) {
                    continue;
                }
                if (profileNames != null && !profileNames.contains(config.optString("FORWARDER_NAME"))) {
                    continue;
                }
                HashMap<String, Object> configMap = new HashMap<String, Object>(config.toMap());
                // Each forwarder gets its own copy of the entry, so changes one forwarder makes do
                // not reach the next.
                if (forward(config.getString("FORWARDER_CLASS"), new HashMap<String, Object>(entry), configMap)) {
                    sent++;
                }
            }
        } catch (Exception e) {
            // A failure to read the profiles or convert the entry happens before the loop, so the
            // method returns 0.
            LOGGER.log(Level.WARNING, "Log entry not forwarded", e);
        }
        return sent;
    }

    private boolean forward(String className, HashMap<String, Object> log, HashMap<String, Object> config) {
        try {
            Object forwarder;
            synchronized (forwarders) {
                forwarder = forwarders.get(className);
                if (forwarder == null) {
                    forwarder = Class.forName(className).newInstance();
                    forwarders.put(className, forwarder);
                }
            }
            Method send = forwarder.getClass().getMethod("sendMessage", HashMap.class, HashMap.class);
            Object result = send.invoke(forwarder, log, config);
            // A result that is not a Boolean, including null from a void method, counts as sent,
            // and only Boolean false does not. Any exception counts as not sent, and the loop
            // moves on to the next profile.
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Forwarder " + className + " failed", e);
            return false;
        }
    }
}
