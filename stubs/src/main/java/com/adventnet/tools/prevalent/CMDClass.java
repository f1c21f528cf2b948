/* Stand-in for the licence framework's command-line helper; it reads no licence files, so no licensed user is listed. */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    /** The users a licence file is issued to: always none. */
    public Vector<String> getUserList(String licenseFile) {
        return new Vector<String>();
    }
}
