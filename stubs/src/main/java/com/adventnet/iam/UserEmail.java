/* Stand-in for the cloud sign-in service's user e-mail address; the service is not available to this build. */
package com.adventnet.iam;

public interface UserEmail {

    String getEmailId();
}
