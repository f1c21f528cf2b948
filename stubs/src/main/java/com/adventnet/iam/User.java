/* Stand-in for the cloud sign-in service's user; the service is not available to this build. */
package com.adventnet.iam;

import java.util.List;

public interface User {

    String getZuid();

    long getZUID();

    String getZoid();

    long getZOID();

    String getZaid();

    boolean isOrgSuperAdmin();

    boolean hasVerifiedEmail();

    List<UserEmail> getEmails();
}
