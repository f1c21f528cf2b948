/* Stand-in for the cloud sign-in service's organization API; the service is not available to this build. */
package com.adventnet.iam;

import java.util.List;

public interface OrgAPI {

    Org getOrg(String zoid);

    List<Address> getAllOrgLocation(long zoid);

    boolean addOrgLocation(long zoid, String locationName, Address address);

    int getOrgUsersCount(Long zoid);

    List<User> getOrgUsers(Long zoid, int status, int start, int count);

    boolean updateOrgSAMLAuth(Long zoid, String domainName, String loginUrl, String logoutUrl, String passwordChangeUrl, String certificate,
            String algorithm, String issuer);
}
