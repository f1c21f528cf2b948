package com.calvodex.ela.server.log.converters;

import java.text.DecimalFormat;

/**
 * Shows a byte count with its unit, e.g. "1536" gives "1.5 KB". Text that is not a number is
 * returned as it is.
 */
public class SizeDisplayConverter implements DataConverter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    public static String convert(String inputData) {
        long size;
        try {
            size = Long.parseLong(inputData.trim());
        } catch (NumberFormatException | NullPointerException exp) {
            return inputData;
        }
        if (size <= 0) {
            return "0 B";
        }
        int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, unit)) + " " + UNITS[unit];
    }
}
