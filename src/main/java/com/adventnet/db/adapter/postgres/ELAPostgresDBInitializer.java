/*
 * Rejects PostgreSQL versions below 9.2 by taking the first two dot-separated parts of the version
 * string and comparing them as a float, e.g. "9.6.3" becomes 9.6.
 */
package com.adventnet.db.adapter.postgres;

import java.io.IOException;

public class ELAPostgresDBInitializer extends DefaultPostgresDBInitializer {

    @Override
    protected void validateVersion()  throws IOException {
        try {
            String version = this.getVersion();
            String[] versionIndex = version.split("\\.");
            String shortVersion = versionIndex[0] + "." + versionIndex[1];
            Float dbVer = new Float(shortVersion);
            if (dbVer < new Float("9.2")) { //NO I18N
                throw new UnsupportedOperationException("Trying to connect to an incompatible version, PostgreSQL " + version + ". Only PostgreSQL versions 9.2 and above are supported");
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
