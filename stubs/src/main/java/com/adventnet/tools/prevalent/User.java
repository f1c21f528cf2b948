/* Stand-in for a user of a parsed licence file. */
package com.adventnet.tools.prevalent;

public interface User {

    String getLicenseType();
}
