/* Stand-in for the cloud sign-in service's organization; the service is not available to this build. */
package com.adventnet.iam;

public interface Org {
}
