/*
 * Immutable value for one archive format: its ID, name, storage file name, syslog flag and
 * optional parser format ID, all set in the constructor and only read through getters.
 */
package com.calvodex.ela.server.archive.formats;

public class ArchiveFormat {
    private Long formatID;
    private String formatName;
    private String fileName;
    private boolean syslogFormat;
    /**
     * Null when the format has no parser mapping; the constructor always overwrites this
     * initializer with its argument.
     */
    private Long parserFormatID = null;

    public ArchiveFormat(Long formatID, String formatName, String fileName, boolean syslogFormat, Long parserFormatID) {
        this.formatID = formatID;
        this.formatName = formatName;
        this.fileName = fileName;
        this.syslogFormat = syslogFormat;
        this.parserFormatID = parserFormatID;
    }

    public Long getFormatID() {
        return formatID;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isSyslogFormat() {
        return syslogFormat;
    }

    public Long getParserFormatID() {
        return parserFormatID;
    }
}
