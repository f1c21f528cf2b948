/*
 * Holds the string constants shared by the centralised technician API, grouped by use: request
 * parameter and JSON keys, keys for synced role and delegation data, and the reply's STATUS keys
 * and error codes.
 */
package com.calvodex.ela.server.technician;

public class CentralisedTechnicianConstants {

    /**
     * Request parameter names and JSON keys; the letter case of each value must match what callers
     * send, for example userDetails as against PASSWORD.
     */
    public static class RequestConstants{
        public static final String
        USERLIST = "userList",
        USERDETAILS = "userDetails",
        DOMAIN_NAME = "domainName",
        TECHNICIAN_DOMAIN_NAME = "technicianDomainName",
        ROLES = "roles",
        DELEGATIONS = "delegations",
        DELEGATIONIDS = "delegationIDs",
        ROLEIDS = "roleIDs",
        DELEGATION_VS_ROLE_MAPPING = "mapping",
        DELEGATION_NAME = "delegationName",
        PARAMS = "params",
        PASSWORD = "PASSWORD",
        EMAIL_ID = "EMAIL_ID",
        DESCRIPTION = "DESCRIPTION",
        SELECTED_ROLES = "SELECTED_ROLES",
        PRODUCT_DELEGATIONS = "productDelegations",
        USER_NAME = "userName",
        SUCCESS = "success",
        FAILURE = "failure",
        OPERATION = "OPERATION",
        ADD_OPERATION = "ADD",
        MODIFY_OPERATION = "UPDATE",
        DELETE_OPERATION = "DELETE",
        FAILED_USER_DATA = "failedUserDetails",
        FAILED_PRODUCTS_LIST = "failedProductList",
        PRODUCT_ID = "PRODUCT_ID",
        PRODUCT_NAME = "PRODUCT_NAME",
        FAILED_USER_VS_PRODUCT_DETAILS = "details",
        STATUS_MSG_DETAILED = "STATUS_MSG_DETAILED",
        PRODUCT_AUTHENTICATION = "PRODUCT_AUTHENTICATION",
        AD_AUTHENTICATION = "AD_AUTHENTICATION",
        DOMAIN_ID = "DOMAIN_ID",
        AUTH_TYPE = "AUTH_TYPE",
        IS_ERROR = "IS_ERROR",
        ERROR_MSG = "ERROR_MSG";
        ;
    }

    /**
     * Key names for synced role, delegation and technician status data.
     */
    public static class SyncConstants{
        public static final String
            ROLE_DETAILS = "RoleDetails",
            DELEGATION_DETAILS = "DelegationDetails",
            IS_PRODUCT_USER = "IS_PRODUCT_USER",
            TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
        ;
    }

    /**
     * Keys and values for the reply JSON. The HDT codes are sent as ERROR_CODE or as per-user
     * error codes, and ERROR_MESSAGE maps to the key MESSAGE.
     */
    public static class APIStatusConstants{
        public static final String
            STATUS = "STATUS",
            SUCCESS = "SUCCESS",
            FAILURE = "FAILURE",
            ERROR_MESSAGE = "MESSAGE",
            ERROR = "ERROR",
            ERROR_CODE = "ERROR_CODE",
            DUPLICATE_USER = "HDT001",
            USER_NOT_AUTHORISED = "HDTOO2",
            UNKNOWN_ERROR = "HDT003",
            UNSUPPORTED_MULTI_ROLE_DELEGATION = "HDT004",
            DOMAIN_NOT_AVAILABLE = "HDT005",
            LICENSE_EXEEDED = "HDT006",
            CUSTOM_ERROR = "HDT007",
            USER_NOT_DISCOVERED="HDT008";
    }
}
