/* Stand-in for the licence framework's licence-file parser; it reads no licence file, so every licence file is refused. */
package com.adventnet.tools.prevalent;

public class InputFileParser {

    private final String licenseFile;

    public InputFileParser(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    /** Always fails: licence files are not read by this build. */
    public DataClass getDataClass() {
        throw new IllegalStateException("Licence file " + licenseFile + " cannot be read: no licence is accepted by this build");
    }
}
