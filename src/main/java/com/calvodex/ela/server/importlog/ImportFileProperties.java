package com.calvodex.ela.server.importlog;

/**
 * A file being imported: whether it already lies on this server, and the local path it is read
 * from (or copied to).
 */
public class ImportFileProperties {

    private final boolean local;
    private final String localFilePath;
    private final LogProperties logProperties;

    public ImportFileProperties(boolean local, String localFilePath, LogProperties logProperties) {
        this.local = local;
        this.localFilePath = localFilePath;
        this.logProperties = logProperties;
    }

    public boolean getLocal() {
        return local;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * The Windows event log type of the import, for event log files.
     */
    public String getWindowsLogType() {
        return logProperties.getWindowsLogType();
    }
}
