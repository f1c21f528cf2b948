/* Stand-in for the platform's check that a given SQL text only reads data. */
package com.adventnet.db.api;

import java.util.Locale;
import java.util.regex.Pattern;

public final class FilterReadOnlyQueries {

    private static final Pattern WRITING = Pattern.compile(
            "\\b(insert|update|delete|merge|into|drop|alter|create|truncate|grant|revoke|copy|setval|nextval|lo_import|lo_export|"
                    + "pg_read_file|pg_read_binary_file|pg_write_file|pg_terminate_backend|pg_cancel_backend|pg_sleep|dblink)\\b");

    private FilterReadOnlyQueries() {
    }

    /** True for one SELECT (or WITH ... SELECT) statement that calls nothing that writes; comments and quoted text are ignored. */
    public static boolean isReadOnly(String query) {
        String text = query.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\n]*", " ").replaceAll("'(''|[^'])*'", "''")
                .trim().toLowerCase(Locale.ROOT);
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (text.contains(";") || !(text.startsWith("select") || text.startsWith("with") || text.startsWith("("))) {
            return false;
        }
        return !WRITING.matcher(text.replaceAll("\"(\"\"|[^\"])*\"", "x")).find();
    }
}
