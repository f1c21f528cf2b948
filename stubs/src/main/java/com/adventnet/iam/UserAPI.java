/* Stand-in for the cloud sign-in service's user API; the service is not available to this build. */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto.Account;

import java.util.List;

public interface UserAPI {

    User getUser(String loginName);

    User getUser(long zuid);

    User getUserFromZUID(String zuid);

    List<Account.User> createOrgUsers(String zoid, List<Account.User> users, boolean notifyUsers);

    int changeProfile(String zuid, String firstName, String lastName, String displayName, int gender, String country, String language,
            String timeZone, Long dateOfBirth, String aboutMe);

    boolean changeAddress(Long zuid, Address homeAddress, Address workAddress);

    boolean changePrimaryEmail(Long zuid, String emailId);

    boolean resetPassword(Long zuid, String password);

    boolean deleteUser(Long zuid);

    boolean updateUserExtendedInfo(String zuid, Account.User.UserExtendedInfo info);

    boolean upsertUserLocation(String zaid, Account.User.UserLocation location);
}
