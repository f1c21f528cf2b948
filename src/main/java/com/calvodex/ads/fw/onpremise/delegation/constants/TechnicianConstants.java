/*
 * String keys shared by technician requests and sync data, grouped into nested classes for request
 * fields and sync row names.
 */
package com.calvodex.ads.fw.onpremise.delegation.constants;

/**
 * Keys of the technician requests and sync rows of the framework; products extend the groups.
 */
public class TechnicianConstants {

    public static class RequestConstants {
        public static final String USER_DETAILS = "userDetails";
        public static final String USER_LIST = "userList";
        public static final String DOMAIN_NAME = "domainName";
        /**
         * CentralisedTechnicianHandler reads this array and sends each of its entries to that
         * entry's own product.
         */
        public static final String PRODUCT_DELEGATIONS = "productDelegations";
    }

    public static class SyncConstants {
        public static final String ROLE_DETAILS = "RoleDetails";
        public static final String DELEGATION_DETAILS = "DelegationDetails";
        public static final String IS_PRODUCT_USER = "IS_PRODUCT_USER";
        public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
    }
}
