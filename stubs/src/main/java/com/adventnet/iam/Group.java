/* Stand-in for the cloud sign-in service's group; the service is not available to this build. */
package com.adventnet.iam;

public interface Group {
}
