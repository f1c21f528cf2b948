package com.adventnet.la;

import com.adventnet.sa.server.lc.FieldRepository;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats log values for display.
 */
public class DefaultDataFormatter {

    static final String MASK = "******";
    private static final Pattern CREDENTIAL_KEY = Pattern.compile(".*(passw|pwd|secret|credential|token|api_?key).*", Pattern.CASE_INSENSITIVE);

    /**
     * Hides the values of the keys that name credentials (password, secret, token...), also in
     * nested objects.
     */
    public static void maskCredentials(JSONObject log) throws JSONException {
        Iterator<String> keys = log.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = log.get(key);
            if (value instanceof JSONObject) {
                maskCredentials((JSONObject) value);
            } else if (CREDENTIAL_KEY.matcher(key).matches() && value != JSONObject.NULL && !String.valueOf(value).isEmpty()) {
                log.put(key, MASK);
            }
        }
    }

    /**
     * The value of a numeric field without a zero fraction ("12.0" gives "12"); other values as
     * they are.
     */
    public static String getFormattedValue(String value, String field) {
        if (value == null || field == null || !FieldRepository.getNumericFields().contains(field)) {
            return value;
        }
        try {
            return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * The seconds as days, hours, minutes and seconds, leaving out the parts that are zero, e.g.
     * "1 Hours 2 Seconds"; "0 Seconds" for none.
     */
    public String formatDuration(int seconds) {
        long[] amounts = {seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60};
        String[] units = {"Days", "Hours", "Minutes", "Seconds"};
        StringBuilder duration = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                duration.append(amounts[i]).append(' ').append(units[i]).append(' ');
            }
        }
        return duration.length() == 0 ? "0 Seconds" : duration.toString().trim();
    }
}
