package com.adventnet.la;

import com.adventnet.la.fieldgen.LogFormatHandler;

/**
 * The raw log tables: the log format handler they resolve format ids and fields through, set
 * at the start of the log server.
 */
public class RawTableModel {

    private static LogFormatHandler logFormatHandler = null;

    public static void setLogFormatHandler(LogFormatHandler handler) {
        logFormatHandler = handler;
    }
}
