/*
 * Holds the string keys and values shared by the MSSP technician code: top-level status, action
 * and sync names, plus nested groups for sync records, table rows and request fields. The nested
 * sync and request groups extend the matching parent groups, so one qualified name reaches both
 * the inherited keys and the ones added here. The values are compared as exact, case-sensitive
 * text, so the strings must not be changed, while the field names can be.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.constants;

import com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianConstants;

/**
 * Extends TechnicianConstants, so the parent's constants can also be read through this class name,
 * and a field here with the same name as a parent field hides it.
 */
public class MSSPTechnicianConstants extends TechnicianConstants {
    public static final String DISABLED = "DISABLED";
    public static final String ACTIVE = "ACTIVE";
    /**
     * ENABLE and DISABLE are lower case, unlike DISABLED and ACTIVE above, so compare against the
     * exact value, not an upper-cased form.
     */
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String SYNC_TECHNICIAN = "SYNC_TECHNICIAN";
    public static final String SYNC = "SYNC";
    public static final String ACTIONS = "ACTIONS";
    public static final String TITLE = "TITLE";
    public static final String CELLS = "CELLS";
    public static final String NAME = "NAME";
    public static final String NOTE = "NOTE";
    public static final String MESSAGE = "MESSAGE";
    public static final String STATUS = "STATUS";
    public static final String STATUS_MSG = "STATUS_MSG";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    public static final String WARNING = "WARNING";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    /**
     * These six sync names are mixed case with no underscores, unlike the upper-case keys around
     * them, and must be matched exactly as written.
     */
    public static final String MSSP_TECHNICIAN_SYNC = "MSSPTechnicianSync";
    public static final String MSSP_TECHNICIAN_ROLE_SYNC = "MSSPTechnicianRoleSync";
    public static final String MSSP_TECHNICIAN_STATUS_SYNC = "MSSPTechnicianStatusSync";
    public static final String MSSP_TECHNICIAN_CHILD_SYNC = "MSSPTechnicianChildSync";
    public static final String MSSP_TECHNICIAN_CHILD_ROLE_SYNC = "MSSPTechnicianChildRoleSync";
    public static final String MSSP_COMPONENTS_DELEGATION_SYNC = "MSSPComponentsDelegationSync";
    public static final String ADD_CENTRALISED_CLIENT_TECHNICIAN = "ADD_CENTRALISED_CLIENT_TECHNICIAN";
    public static final String UPDATE_CENTRALISED_CLIENT_TECHNICIAN = "UPDATE_CENTRALISED_CLIENT_TECHNICIAN";
    public static final String DELETE_CENTRALISED_CLIENT_TECHNICIAN = "DELETE_CENTRALISED_CLIENT_TECHNICIAN";
    public static final String ENABLE_DISABLE_CENTRALISED_CLIENT_TECHNICIAN = "ENABLE_DISABLE_CENTRALISED_CLIENT_TECHNICIAN";
    public static final String SYNC_CENTRALISED_CLIENT_TECHNICIAN = "SYNC_CENTRALISED_CLIENT_TECHNICIAN";
    public static final String IS_LOGGED_ON_TECHNICIAN_SYNCED = "IS_LOGGED_ON_TECHNICIAN_SYNCED";
    public static final String ADMIN_ROLE_ID = "ADMIN_ROLE_ID";

    /**
     * The parent is named through its full package path rather than by its simple name, which
     * inside this class would mean this nested class itself; RequestConstants below does the same
     * through TechnicianConstants.
     */
    public static class SyncConstants extends com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianConstants.SyncConstants {
        /**
         * Outer STATUS, SyncConstants.STATUS and TableConstants.STATUS all hold the text "STATUS",
         * so they are interchangeable by value though not by name.
         */
        public static final String STATUS = "STATUS";
        public static final String COMPONENT_ID = "COMPONENT_ID";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        
    }
    /**
     * Unlike the sync and request groups, this one extends no parent, so only the fields listed
     * here can be reached through it.
     */
    public static class TableConstants {

        public static final String TABLE_NAME = "MANAGE_MSSP_TECHNICIAN";
        public static final String TABLE_NAME_PREFIX = "ADSTechnician_";
        public static final String ID = "ID";
        /**
         * The value is "STARTFROM" with no underscore, unlike the field name, so use the constant
         * rather than retyping the text.
         */
        public static final String START_FROM = "STARTFROM";
        public static final String LIMIT = "LIMIT";
        public static final String TECHNICIAN_STATUS_TYPE = "TECHNICIAN_STATUS_TYPE";
        public static final String STATUS = "STATUS";
        public static final String DELETE_ENABLED = "DELETE_ENABLED";
        public static final String ENABLER_ENABLED = "ENABLER_ENABLED";
        public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
        public static final String ACTIONS = "ACTIONS";
        public static final String DETAILS = "DETAILS";
        public static final String CUSTOM_CLASSES = "CUSTOM_CLASSES";
        public static final String SELECTED_CATEGORY = "SELECTED_CATEGORY";
        public static final String ALL = "ALL";
        public static final String IS_SEARCH_REQUEST = "IS_SEARCH_REQUEST";
        public static final String SEARCH = "SEARCH";
        public static final String SEARCH_DATA = "SEARCH_DATA";
        public static final String VALUE = "VALUE";
        public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
        /**
         * ROLE and CLIENTS below are case labels in the table structure provider's switch, which
         * compiles only because they are static final String literals, and only columns with these
         * two names get a search filter.
         */
        public static final String ROLE = "ROLE";
        public static final String CLIENTS = "CLIENTS";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String LINK_TEXT = "LINK_TEXT";
        public static final String LINK_TEXT_ACTION = "LINK_TEXT_ACTION";
        /**
         * The value "COLUMNNAME" is read as a column of the ADSUIColumnConfigurations rows by the
         * table structure provider, so it must match that column's name exactly.
         */
        public static final String COLUMN_NAME = "COLUMNNAME";
        public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
        public static final String PREVENT_DEFAULT = "PREVENT_DEFAULT";
        public static final String HINT = "HINT";
        public static final String DATA_WIDTH = "DATA_WIDTH";
        public static final String SELECT_OPTIONS = "SELECT_OPTIONS";
        public static final String IS_CLIENTS_EMPTY = "IS_CLIENTS_EMPTY";
        public static final String IS_ALL_CLIENTS_SYNCED = "IS_ALL_CLIENTS_SYNCED";
        public static final String STATUS_HELP_PAGE = "STATUS_HELP_PAGE";
        public static final String TECHNICIAN_SYNC_DETAILS = "TECHNICIAN_SYNC_DETAILS";
        public static final String TEXT = "TEXT";
        public static final String LIMIT_REACHED = "LIMIT_REACHED";
        public static final String TECHNICIAN_AVAILABILITY = "TECHNICIAN_AVAILABILITY";
    }

    public static class RequestConstants extends TechnicianConstants.RequestConstants {

        public static final String SELECTED_CLIENTS = "SELECTED_CLIENTS";
        /**
         * clientList, clientDelegations and delegationTypes are camel case while the other request
         * keys are upper case, and each must be sent and read in its own form.
         */
        public static final String CLIENT_LIST = "clientList";
        public static final String ROLE = "ROLE";
        public static final String CLIENTS = "CLIENTS";
        public static final String CLIENT_DELEGATIONS = "clientDelegations";
        public static final String COMPONENT_RESPONSE = "COMPONENT_RESPONSE";
        public static final String IS_ALL_CLIENTS_SELECTED = "IS_ALL_CLIENTS_SELECTED";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String CLIENT_NAME = "CLIENT_NAME";
        public static final String COMPONENT_NAME = "COMPONENT_NAME";
        public static final String COMPONENT_STATUS = "COMPONENT_STATUS";
        public static final String STATUS_CODE = "STATUS_CODE";
        public static final String CURRENT_PASSWORD = "CURRENT_PASSWORD";
        public static final String DELEGATION_TYPES = "delegationTypes";
        public static final String ROLE_NAME = "ROLE_NAME";
        public static final String IS_ENABLED = "IS_ENABLED";
    }
}
