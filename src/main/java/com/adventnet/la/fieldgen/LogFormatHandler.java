package com.adventnet.la.fieldgen;

/**
 * The handler of the log formats (log types) the server knows and the fields they index, as the
 * raw log tables are given it.
 */
public interface LogFormatHandler {
}
