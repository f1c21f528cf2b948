package com.adventnet.la.util;

/**
 * Formats database commands for the logs.
 */
public class QueryUtil {

    /**
     * The SQL Server command with the value of its password option (-P) hidden.
     */
    public static String formatMSSQLQuery(String command) {
        if (command == null) {
            return null;
        }
        return command.replaceAll("(-P\\s*)(\"[^\"]*\"|\\S+)", "$1*****");
    }
}
