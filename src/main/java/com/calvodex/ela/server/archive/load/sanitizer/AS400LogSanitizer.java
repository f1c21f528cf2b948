/*
 * Removes fixed header and footer text from log strings by running a list of compiled regular
 * expressions over the input and deleting every match. One shared instance compiles two pattern
 * arrays in its constructor. sanitizeWriteLog applies the write array, while sanitizeReadLog
 * applies the read array and then one more replacement. Both methods return null for null input.
 */
package com.calvodex.ela.server.archive.load.sanitizer;

import java.util.regex.Pattern;

public class AS400LogSanitizer {

    private static AS400LogSanitizer instance = null;
    private Pattern[] sanitizerReadPattern;
    private Pattern[] sanitizerWritePattern;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AS400LogSanitizer getInstance() {
        if (instance == null) {
            instance = new AS400LogSanitizer();
        }
        return instance;
    }

    private AS400LogSanitizer() {
        initReadMatcher();
        initWriteMatcher();
    }

    private void initReadMatcher() {
        String[] sanitizerStr = {"\\w* V\\w* \\d*\\s*\\w* \\w*\\s*(\\s*\\w*\\s*(\\d{1,2}[/\\.-]\\d{1,2}[/\\.-]\\d{1,2})\\s*(\\d{1,2}:\\d{1,2}:\\d{1,2})\\s*)?P\\w*\\W*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*",
            "\\w* V\\w* \\d*\\s*B\\w*\\s*R\\w*\\s*a\\w*\\s*M\\w*\\s*S\\w*\\s*L\\w*\\s*\\w*",
            "\\* \\* \\* \\* \\*   E N D   O F   L I S T I N G   \\* \\* \\* \\* \\*",
            "\\(No log entries found\\)"};
        // The array is sized from the string list, so index i of the compiled array always matches
        // string i.
        sanitizerReadPattern = new Pattern[sanitizerStr.length];
        for (int i = 0; i < sanitizerStr.length; i++) {
            sanitizerReadPattern[i] = Pattern.compile(sanitizerStr[i]);
        }
    }

    private void initWriteMatcher() {
        String[] sanitizerStr = {"\\w* V\\w* \\d*\\s*\\w* \\w*\\s*(\\s*\\w*\\s*(\\d{1,2}[/\\.-]\\d{1,2}[/\\.-]\\d{1,2})\\s*(\\d{1,2}:\\d{1,2}:\\d{1,2})\\s*)?P\\w*\\W*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*",
            "\\w* V\\w* \\d*\\s*B\\w*\\s*R\\w*\\s*a\\w*\\s*M\\w*\\s*S\\w*\\s*L\\w*\\s*\\w*",
            "\\* \\* \\* \\* \\*   E N D   O F   L I S T I N G   \\* \\* \\* \\* \\*",
            "\\(No log entries found\\)"};
        sanitizerWritePattern = new Pattern[sanitizerStr.length];
        for (int i = 0; i < sanitizerStr.length; i++) {
            sanitizerWritePattern[i] = Pattern.compile(sanitizerStr[i]);
        }
    }

    public String sanitizeWriteLog(String log) {
        if (log == null) {
            return null;
        }
        for (int i = 0; i < sanitizerWritePattern.length; i++) {
            // Each pass works on the output of the previous one, so the order of the array decides
            // what later patterns can see.
            log = sanitizerWritePattern[i].matcher("").reset(log).replaceAll("");
        }
        return log;
    }

    public String sanitizeReadLog(String log) {
        if (log == null) {
            return null;
        }
        for (int i = 0; i < sanitizerReadPattern.length; i++) {
            log = sanitizerReadPattern[i].matcher("").reset(log).replaceAll("");
        }
        // This is the first pattern without its optional date and time group. It runs after all
        // the array patterns, so it sees text that has already been stripped. String.replaceAll
        // compiles it again on every call.
        log = log.replaceAll("\\w* V\\w* \\d*\\s*\\w* \\w*\\s*P\\w*\\W*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*", "");
        return log;
    }
}
