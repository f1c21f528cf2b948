package com.calvodex.apminsight.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of loosely typed values (numbers, numeric strings, nulls) as they come from agents,
 * caches and result sets. The numeric getters return -1 for a missing or unparsable value, except
 * getAsDouble, which returns null.
 */
public class StringUtils {

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static long getAsLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            String text = value.toString().trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException ex) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    public static Integer getAsInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) getAsLong(value);
    }

    public static float getAsFloat(Object value) {
        Double result = getAsDouble(value);
        return result == null ? -1f : result.floatValue();
    }

    public static Double getAsDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Joins the values with commas; with quote each value is wrapped in single quotes. A null
     * array gives "".
     */
    public static String getAsCSV(Object[] values, boolean quote) {
        if (values == null) {
            return "";
        }
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return getAsCSV(list, quote, false);
    }

    public static String getAsCSV(Collection values, boolean quote) {
        return getAsCSV(values, quote, false);
    }

    /**
     * As getAsCSV, and with escape every single quote inside a value is doubled, so the quoted
     * value stays one SQL string literal.
     */
    public static String getAsCSV(Collection values, boolean quote, boolean escape) {
        StringBuilder csv = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (csv.length() > 0) {
                    csv.append(',');
                }
                String text = String.valueOf(value);
                if (escape) {
                    text = text.replace("'", "''");
                }
                if (quote) {
                    csv.append('\'').append(text).append('\'');
                } else {
                    csv.append(text);
                }
            }
        }
        return csv.toString();
    }

    /** Splits on commas and trims each entry, leaving out empty ones. */
    public static String[] getAsArrayFromCSV(String csv) {
        List<String> values = new ArrayList<String>();
        if (csv != null) {
            for (String value : csv.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values.toArray(new String[0]);
    }
}
