/* Stand-in for the sign-in service's constants. */
package com.zoho.accounts;

public class AccountsConstants {

    public enum UserType {
        USER
    }

    public enum GroupType {
        IAM(1);

        private final int type;

        GroupType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum OrgType {
        ORG(0), APP_ACCOUNT(1);

        private final int type;

        OrgType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /** The org type under which a service keeps its app accounts. */
        public static OrgType getAppAccountOrgType(String serviceName) {
            return APP_ACCOUNT;
        }
    }
}
