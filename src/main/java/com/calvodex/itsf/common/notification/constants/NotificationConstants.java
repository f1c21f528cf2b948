/*
 * Groups the string keys that the notification code shares, in static nested holder classes. The
 * holders cover keys read from the incoming request JSON, keys written into response JSON, mail
 * and general setting keys, and table and column names for the notification tables. The servlets
 * and NotificationSettingsAPI read the request JSON under REQUEST keys and name the returned
 * configuration with REQUEST.CONFIGURATION. Several constants share a Java name across holders but
 * not a value, so the holder used decides the text that goes out; for example REQUEST.TO_ADDRESS
 * is "TO" while RESPONSE.TO_ADDRESS is "to".
 */
package com.calvodex.itsf.common.notification.constants;

/**
 * Holds no state of its own; every member is a static nested class of String constants, reached as
 * NotificationConstants.GROUP.NAME.
 */
public class NotificationConstants {
    /**
     * Keys for the JSON object passed in the form parameter named by REQUEST.REQUEST; org.json
     * lookups are case-sensitive, so the client must send these exact upper-case keys.
     */
    public static final class REQUEST {
        public static final String USERS                                        = "USERS";
        public static final String COUNTRY_CODE                                 = "COUNTRY_CODE";
        public static final String MOBILE_NUMBER                                = "MOBILE_NUMBER";

        /**
         * Name of the HTTP form parameter that carries the whole request as JSON text; it is not a
         * key inside that JSON, which is why it alone is lower case.
         */
        public static final String REQUEST                                      = "request";
        /**
         * Selects the branch in the servlets' switch, for example GET_CONFIGURATION or UPDATE; a
         * value matching no case leads to no action and only a status reply.
         */
        public static final String OPERATION                                    = "OPERATION";
        /**
         * Holds the numeric notification id; callers parse it to a long, so it must hold only
         * digits, for example "42", and empty or non-numeric text ends in the generic error
         * status.
         */
        public static final String KEY                                          = "KEY";
        public static final String COLUMN_NAME                                  = "COLUMN_NAME";
        public static final String VALUE                                        = "VALUE";
        public static final String NAME                                         = "NAME";
        public static final String CONFIGURATION                                = "CONFIGURATION";
        public static final String ROLES                                        = "ROLES";
        public static final String SMS                                          = "SMS";
        public static final String EMAIL                                        = "EMAIL";
        public static final String ENABLED                                      = "ENABLED";
        public static final String CUSTOM_PARAMETER                             = "CUSTOM_PARAMETER";
        /**
         * The Java name differs from its value: the request field is spelled "TO", and the next
         * one "CC".
         */
        public static final String TO_ADDRESS                                   = "TO";
        public static final String CC_ADDRESS                                   = "CC";
        public static final String CONTACTS                                     = "CONTACTS";
    }

    /**
     * Same text as REQUEST.ROLES and REQUEST.CONTACTS, but kept in its own holder, so changing one
     * group does not change the other.
     */
    public static final class DB_CONSTANTS {
        public static final String ROLES                                        = "ROLES";
        public static final String CONTACTS                                     = "CONTACTS";
        public static final String INCLUDE_CURRENT_USER                         = "INCLUDE_CURRENT_USER";
    }

    /**
     * Keys for response JSON; most are lower camel case, but NOTIFICATION_NAME, COMPONENT,
     * CONFIGURATION, CUSTOM_PARAMETER, RESPONSE and the two working-hours keys are upper case, so
     * a client must read the exact text listed here.
     */
    public static final class RESPONSE {
        public static final String CUSTOM_PARAMETER                             = "CUSTOM_PARAMETER";
        public static final String TO_ADDRESS                                   = "to";
        public static final String CC_ADDRESS                                   = "cc";
        public static final String ADDRESS                                      = "address";
        public static final String ID_VS_TITLE                                  = "idVsTitle";
        public static final String TITLE                                        = "title";
        /**
         * The Java name and value differ: this writes "NAME", while NAME below writes "name".
         */
        public static final String NOTIFICATION_NAME                            = "NAME";
        public static final String COMPONENT                                    = "COMPONENT";
        public static final String CONFIGURATION                                = "CONFIGURATION";
        public static final String EMAIL                                        = "email";
        public static final String SMS                                          = "sms";
        public static final String ENABLED                                      = "enabled";
        public static final String SELECTED_USERS_AND_ROLES                     = "selectedUsersAndRoles";
        public static final String ALL_ROLES                                    = "allRoles";
        public static final String ALL_USERS_AND_ROLES                          = "allUsersAndRoles";
        public static final String AVAILABLE_USERS                              = "availableUsers";
        public static final String SELECTED_USERS                               = "selectedUsers";
        public static final String ID                                           = "id";
        public static final String NAME                                         = "name";
        public static final String USERS                                        = "users";
        public static final String USER                                         = "user";
        public static final String ROLES                                        = "roles";
        public static final String ROLE                                         = "role";
        public static final String TYPE                                         = "type";
        public static final String CONTACTS                                     = "contacts";
        public static final String CONTACT                                      = "contact";
        public static final String INPUTS                                       = "inputs";
        /**
         * The value is "inputSuggestion", not "suggestions", so search by the value when tracing
         * this key in client code.
         */
        public static final String SUGGESTIONS                                  = "inputSuggestion";
        public static final String RESPONSE                                     = "RESPONSE";
        public static final String ALL_WORKING_HOURS                            = "ALL_WORKING_HOURS";
        public static final String WH_FILTER_ENABLED                            = "WH_FILTER_ENABLED";
    }

    /**
     * Mixed setting keys: most are upper-case names, USE_ALTERNATE_RESOURCE and ALL_ROLES hold
     * dotted text, and IS_MSG_SENT and FAILED_NUMS are lower camel case.
     */
    public static final class COMMONCONSTANTS {
        public static final String NOTIFICATION_IMPL                            = "NOTIFICATION_SETTINGS_IMPL";
        public static final String EMAIL_NOTIFICATION_IMPL                      = "EMAIL_NOTIFICATION_IMPL";
        public static final String SMS_NOTIFICATION_IMPL                        = "SMS_NOTIFICATION_IMPL";
        public static final String USE_ALTERNATE_RESOURCE                       = "its.notification.sms.usealternateresource";
        public static final String ALL_ROLES                                    = "com.service.roles";
        public static final String WH_FILTER_TYPE                               = "WH_FILTER_TYPE";
        public static final String CUSTOM_HOURS                                 = "CUSTOM_HOURS";
        public static final String CUSTOM_DAYS                                  = "CUSTOM_DAYS";
        public static final String THROTTLE                                     = "THROTTLE";
        public static final String TIME                                         = "TIME";
        public static final String DAYS                                         = "DAYS";
        public static final String HOURS                                        = "HOURS";
        public static final String MINS                                         = "MINS";
        public static final String NOTIFICATION_WH_FILTER                       = "NOTIFICATION_WH_FILTER";
        public static final String SERVER_VALUE                                 = "SERVER_VALUE";
        public static final String IS_MSG_SENT                                  = "isMsgSent";
        public static final String FAILED_NUMS                                  = "failedNums";
    }

    /**
     * Uses the text TO_ADDRESS and CC_ADDRESS, unlike REQUEST ("TO", "CC") and RESPONSE ("to",
     * "cc") with the same Java names.
     */
    public static final class MAILCONSTANTS {
        public static final String TO_ADDRESS = "TO_ADDRESS";
        public static final String CC_ADDRESS = "CC_ADDRESS";

        public static final String BODY = "BODY";
        public static final String HEADER = "HEADER";
        public static final String SUBJECT = "SUBJECT";
        public static final String PRIORITY = "PRIORITY";

        public static final String SEND_TO = "SEND_TO";
        public static final String MESSAGE = "MESSAGE";

        public static final String MAILREPLACEPARAMS = "MAILREPLACEPARAMS";
    }

    public static final class REPLACEMAILCONSTANTS {
        /**
         * The braces are part of the value, so any text replacement keyed on this constant must
         * match "{{header}}" literally, braces included.
         */
        public static final String HEADER = "{{header}}";
    }

    /**
     * Table name plus its column names; TEMPLATE_ID here is NOTIFICATION_TEMPLATE_ID, while
     * ITSFPRODUCTUSERNOTIFICATIONS.TEMPLATE_ID is TEMPLATE_ID, so the right holder matters when
     * building a query.
     */
    public static final class ITSFPRODUCTUSERNOTIFICATIONSTEMPLATEVSUSER {
        public static final String TABLE = "ITSFProductUserNotificationsTemplateVsUser";
        public static final String MAP_ID = "MAP_ID";
        public static final String TEMPLATE_ID = "NOTIFICATION_TEMPLATE_ID";
        public static final String USER_ID = "USER_ID";
        public static final String TYPE = "TYPE";
    }

    /**
     * Three values that each join a channel to a role with an underscore: MAIL_TO and MAIL_CC for
     * mail, SMS_TO for SMS.
     */
    public static final class TEMPLATEVSUSERTYPE {
        public static final String MAILTO       = "MAIL_TO";
        public static final String MAILCC       = "MAIL_CC";
        public static final String SMSTO        = "SMS_TO";
    }
    /**
     * The NOTIFICATION_ID column name is shared with the custom-parameter and mode tables below.
     */
    public static final class ITSFPRODUCTUSERNOTIFICATIONS {
        public static final String TABLE        = "ITSFProductUserNotifications";
        public static final String NOTIFICATION_ID         = "NOTIFICATION_ID";
        public static final String NOTIFICATION_TEMPLATE_MODULE_ID = "NOTIFICATION_TEMPLATE_MODULE_ID";
        public static final String NAME         = "NAME";
        public static final String ENABLED      = "ENABLED";
        public static final String TEMPLATE_ID  = "TEMPLATE_ID";
    }

    public static final class ITSFPRODUCTUSERNOTIFICATIONCUSTOMPARAMETERS {
        public static final String TABLE            = "ITSFProductUserNotificationCustomParameters";
        public static final String ID               = "ID";
        public static final String NOTIFICATION_ID  = "NOTIFICATION_ID";
        public static final String KEY              = "KEY";
        /**
         * DEFAULT_VALUE and PREFERRED_VALUE are separate columns, so each KEY row can carry both
         * values at once.
         */
        public static final String DEFAULT_VALUE    = "DEFAULT_VALUE";
        public static final String PREFERRED_VALUE  = "PREFERRED_VALUE";
    }

    public static final class ITSFPRODUCTUSERNOTIFICATIONMODES {
        public static final String TABLE            = "ITSFProductUserNotificationModes";
        public static final String ID               = "ID";
        public static final String NOTIFICATION_ID  = "NOTIFICATION_ID";
        /**
         * The Java name MODE_ID maps to the column NOTIFICATION_TYPE_ID, and EMAIL below maps to
         * "MAIL", so trace these by value, not by name.
         */
        public static final String MODE_ID          = "NOTIFICATION_TYPE_ID";
        public static final String ENABLED          = "ENABLED";
        public static final String EMAIL            = "MAIL";
        public static final String EMAIL_ENABLED    = "EMAIL_ENABLED";
        public static final String SMS              = "SMS";
        public static final String SMS_ENABLED      = "SMS_ENABLED";

    }

    /**
     * Linked through NOTIFICATION_MODE_ID rather than NOTIFICATION_ID as in the three holders
     * above.
     */
    public static final class ITSFPRODUCTUSERNOTIFICATIONHISTORY {
        public static final String TABLE            = "ITSFProductUserNotificationHistory";
        public static final String ID               = "ID";
        public static final String NOTIFICATION_MODE_ID = "NOTIFICATION_MODE_ID";
        public static final String USER_ID          = "USER_ID";
        public static final String NOTIFICATION_RCPT= "NOTIFICATION_RCPT";
        public static final String NOTIFIED_ON      = "NOTIFIED_ON";
        public static final String STATUS           = "STATUS";
    }

}
