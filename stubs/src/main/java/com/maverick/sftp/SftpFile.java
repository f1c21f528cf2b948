/* Stand-in for the Maverick SFTP file entry: a remote path and its name. */
package com.maverick.sftp;

public class SftpFile {

    private final String absolutePath;
    private final String filename;

    public SftpFile(String absolutePath, String filename) {
        this.absolutePath = absolutePath;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
