/* Stand-in for the sign-in service's resource addresses; requests on them fail because the service is not available. */
package com.zoho.accounts;

import com.zoho.resource.URI;

public class Accounts {

    public enum RESOURCE {
        USER, USEREMAIL, USEREXTENDEDINFO, USERLOCATION, ADDRESS;

        public String table() {
            return name().toLowerCase();
        }
    }

    public static UserURI getUserURI(String zaid, Long zuid) {
        return new UserURI("/accounts/" + zaid + "/user/" + zuid);
    }

    public static UserURI getUserURI(Long zaid, Long zuid) {
        return getUserURI(String.valueOf(zaid), zuid);
    }

    public static AddressURI getAddressURI(String zaid, Long zuid, int addressType) {
        return new AddressURI("/accounts/" + zaid + "/user/" + zuid + "/address/" + addressType);
    }

    public static UserExtendedInfoURI getUserExtendedInfoURI(String zaid, Long zuid) {
        return new UserExtendedInfoURI("/accounts/" + zaid + "/user/" + zuid + "/userextendedinfo");
    }

    public static class UserURI extends URI {
        UserURI(String path) {
            super(path);
        }
    }

    public static class AddressURI extends URI {
        AddressURI(String path) {
            super(path);
        }
    }

    public static class UserExtendedInfoURI extends URI {
        UserExtendedInfoURI(String path) {
            super(path);
        }
    }
}
