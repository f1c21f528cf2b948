package com.adventnet.sa.server.lc;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One log record on its way through the server. A record arrives either as the serialized bytes
 * of a collector (a 2-byte big-endian total length, then fields of tag 3, a 2-byte length and
 * the bytes: first the log type, then key and value pairs) or as a map of fields. Parsing keeps
 * every field and turns TIME (milliseconds), HOSTID, APPID and FORMATID into numbers; DATE is the
 * day of TIME (yyyyMMdd). A record with a FORMATID is an application log.
 */
public class Log extends Hashtable<String, Object> {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

    private static final byte FIELD_TAG = 3;
    private static volatile boolean mitreCheck = true;

    private byte[] data;
    private String type;

    /**
     * Whether the MITRE fields (MITRE_EVENT) of records are kept.
     */
    public static void toggleMitreCheck(boolean enabled) {
        mitreCheck = enabled;
    }

    public void putData(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the serialized record given by putData; false when it is not a whole record.
     */
    public boolean parseLog() {
        if (data == null || data.length < 2) {
            return false;
        }
        try {
            int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            int end = Math.min(length, data.length);
            int[] position = {2};
            String logType = readField(end, position);
            if (logType == null) {
                return false;
            }
            while (position[0] < end) {
                String key = readField(end, position);
                String value = readField(end, position);
                if (key == null || value == null) {
                    return false;
                }
                put(key, value);
            }
            normalize(logType);
            return true;
        } catch (RuntimeException e) {
            LOGGER.log(Level.INFO, "Record could not be parsed: {0}", e.toString());
            return false;
        } finally {
            data = null;
        }
    }

    /**
     * Takes the fields of a record read by a collector of the server itself.
     */
    public void parseLog(String hostType, Hashtable fields) {
        for (Object entry : fields.entrySet()) {
            Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
            if (field.getKey() != null && field.getValue() != null) {
                put(field.getKey().toString(), field.getValue());
            }
        }
        normalize(hostType);
    }

    private String readField(int end, int[] position) {
        int p = position[0];
        if (p + 3 > end || data[p] != FIELD_TAG) {
            return null;
        }
        int length = ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
        if (p + 3 + length > end) {
            return null;
        }
        position[0] = p + 3 + length;
        return new String(data, p + 3, length, Charset.defaultCharset());
    }

    private void normalize(String logType) {
        if (get("HOSTTYPE") == null && logType != null) {
            put("HOSTTYPE", logType);
        }
        type = get("HOSTTYPE") != null ? get("HOSTTYPE").toString() : logType;
        for (String key : new String[]{"HOSTID", "APPID", "FORMATID", "TIME"}) {
            Long value = toLong(get(key));
            if (value != null) {
                put(key, value);
            } else {
                remove(key);
            }
        }
        if (get("TIME") == null) {
            put("TIME", System.currentTimeMillis());
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis((Long) get("TIME"));
        put("DATE", day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH));
        if (!mitreCheck) {
            remove("MITRE_EVENT");
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The log type: the host type of the record.
     */
    public String getType() {
        return type;
    }

    public Long getFormatid() {
        return (Long) get("FORMATID");
    }

    public Long getHostId() {
        return (Long) get("HOSTID");
    }

    public Long getTime() {
        return (Long) get("TIME");
    }

    /**
     * True for the log of an application (a record with a FORMATID).
     */
    public boolean isApp() {
        return getFormatid() != null;
    }
}
