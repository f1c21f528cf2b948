/* Stand-in for the Aspose.Email licence: the licence check stays in force, so every licence is refused. */
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;

public class License {

    public void setLicense(String licenseFile) {
        throw refused();
    }

    public void setLicense(InputStream licenseStream) {
        try {
            licenseStream.close();
        } catch (IOException ignored) {
        }
        throw refused();
    }

    private static IllegalStateException refused() {
        return new IllegalStateException("The Aspose.Email licence cannot be applied: the library is not available");
    }
}
