/* Stand-in for the platform's MySQL initializer. */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBInitializer;

import java.io.IOException;

public class MySqlDBInitializer extends DBInitializer {

    private static final float MIN_VERSION = 5.0f;

    /** Would forget the server command line built from the old password; no MySQL server is started by this build. */
    public void invalidateCommandTemplate() {
    }

    @Override
    protected void validateVersion() throws IOException {
        String version = getVersion();
        if (Float.parseFloat(version) < MIN_VERSION) {
            throw new IOException("MySQL " + version + " is older than " + MIN_VERSION);
        }
    }
}
