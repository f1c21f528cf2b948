/* Stand-in for the platform's PostgreSQL initializer: waits for the server and checks its version. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.IOException;

public class DefaultPostgresDBInitializer extends DBInitializer {

    private static final float MIN_VERSION = 9.2f;

    @Override
    protected void validateVersion() throws IOException {
        String version = getVersion();
        if (Float.parseFloat(version) < MIN_VERSION) {
            throw new IOException("PostgreSQL " + version + " is older than " + MIN_VERSION);
        }
    }
}
