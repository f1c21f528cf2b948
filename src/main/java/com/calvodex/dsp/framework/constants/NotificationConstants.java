package com.calvodex.dsp.framework.constants;

/**
 * ID and NOTIFICATION_ID both hold "NOTIFICATION_ID", so either finds the same entry. Case differs
 * between groups: RESULT here is "RESULT", but Result.RESULT is "result".
 */
public class NotificationConstants {

    /**
     * attribute of NOTIFICATION_INFO = "NOTIFICATION_ID"
     */
    public static final String ID = "NOTIFICATION_ID";
    /**
     * attribute of NOTIFICATION_INFO = "NAME"
     */
    public static final String NAME = "NAME";
    /**
     * attribute of NOTIFICATION_INFO = "MESSAGE"
     */
    public static final String MESSAGE = "MESSAGE";
    /**
     * attribute of NOTIFICATION_INFO = "DESCRIPTION"
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * attribute of NOTIFICATION_INFO = "IS_ENABLED"
     */
    public static final String IS_ENABLED = "IS_ENABLED";
    /**
     * attribute of NOTIFICATION_INFO = "IS_MAIL_ENABLED"
     */
    public static final String IS_MAIL_ENABLED = "IS_MAIL_ENABLED";
    /**
     * attribute of NOTIFICATION_INFO = "CLASS_NAME"
     */
    public static final String CLASS_NAME = "CLASS_NAME";
    /**
     * attribute of NOTIFICATION_INFO = "VALUE"
     */
    public static final String VALUE = "VALUE";
    /**
     * attribute of NOTIFICATION_INFO = "HAS_VALUE"
     */
    public static final String HAS_VALUE = "HAS_VALUE";
    /**
     * attribute of NOTIFICATION_INFO = "SEVERITY"
     */
    public static final String SEVERITY = "SEVERITY";
    /**
     * attribute of NOTIFICATION_INFO = "CREATED_TIME"
     */
    public static final String CREATED_TIME = "CREATED_TIME";
    /**
     * attribute of NOTIFICATION_INFO = "COUNT"
     */
    public static final String COUNT = "COUNT";
    /**
     * attribute of NOTIFICATION_INFO = "RESULT"
     */
    public static final String RESULT = "RESULT";
    /**
     * attribute of NOTIFICATION_INFO = "NOTIFICATION_ID"
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * attribute of NOTIFICATION_INFO = "USER_ID"
     */
    public static final String USER_ID = "USER_ID";
    /**
     * attribute of NOTIFICATION_INFO = "READ_TIME"
     */
    public static final String READ_TIME = "READ_TIME";
    /**
     * attribute of NOTIFICATION_INFO = "unReadCount"
     */
    public static final String UNREAD_COUNT = "unReadCount";
    /**
     * attribute of NOTIFICATION_INFO = "timeCount"
     */
    public static final String TIME_COUNT = "timeCount";
    /**
     * attribute of NOTIFICATION_INFO = "TIME_MESSAGE"
     */
    public static final String TIME_MESSAGE = "TIME_MESSAGE";

    /**
     * The private constructor keeps the class from being instantiated outside itself. The nested
     * classes are inner (non-static) classes, so they cannot be created from outside without an
     * outer instance either. Their constants are still reached statically, as in
     * NotificationConstants.Result.RESULT.
     */
    private NotificationConstants() {
    }

    /**
     * STATUS here is upper-case "STATUS", the same text as IncidentConstants.STATUS.
     */
    public class DiskSpace {
        /**
         * attribute of DISK_SPACE_INFO = "FREE_SPACE"
         */
        public static final String FREE_SPACE = "FREE_SPACE";
        /**
         * attribute of DISK_SPACE_INFO = "CONFIGURED_SPACE"
         */
        public static final String CONFIGURED_SPACE = "CONFIGURED_SPACE";
        /**
         * attribute of DISK_SPACE_INFO = "STATUS"
         */
        public static final String STATUS = "STATUS";
    }

    public class DefaultPasswordChanged {
        /**
         * attribute of DEFAULT_PASSWORD_CHANGED_INFO = "IS_DEFAULT_PASSWORD_CHANGED"
         */
        public static final String IS_DEFAULT_PASSWORD_CHANGED = "IS_DEFAULT_PASSWORD_CHANGED";
    }

    /**
     * Case is mixed within this group: RESULT is "result" and MESSAGE is "message", while COUNT,
     * DESCRIPTION and TIME are upper case. TIME_COUNT and TIME_MESSAGE reuse the outer values.
     */
    public class Result {
        /**
         * attribute of Result = "result"
         */
        public static final String RESULT = "result";
        /**
         * attribute of Result = "COUNT"
         */
        public static final String COUNT = "COUNT";
        /**
         * attribute of Result = "creationTime"
         */
        public static final String CREATION_TIME = "creationTime";
        /**
         * attribute of Result = "hasRefresh"
         */
        public static final String HAS_REFRESH = "hasRefresh";
        /**
         * attribute of Result = "DESCRIPTION"
         */
        public static final String DESCRIPTION = "DESCRIPTION";
        /**
         * attribute of Result = "NOTIFICATION_ID"
         */
        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
        /**
         * attribute of Result = "ALERT_MESSAGE"
         */
        public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
        /**
         * attribute of Result = "timeCount"
         */
        public static final String TIME_COUNT = "timeCount";
        /**
         * attribute of Result = "TIME_MESSAGE"
         */
        public static final String TIME_MESSAGE = "TIME_MESSAGE";
        /**
         * attribute of Result = "isUnread"
         */
        public static final String IS_UNREAD = "isUnread";
        /**
         * attribute of Result = "showDetailedInfo"
         */
        public static final String SHOW_DETAILED_INFO = "showDetailedInfo";
        /**
         * attribute of Result = "isError"
         */
        public static final String IS_ERROR = "isError";
        /**
         * attribute of Result = "isWarning"
         */
        public static final String IS_WARNING = "isWarning";
        /**
         * attribute of Result = "isAlert"
         */
        public static final String IS_ALERT = "isAlert";

        /**
         * attribute of Result = "TIME"
         */
        public static final String TIME = "TIME";

        /**
         * attribute of Result = "HAS_NOTIFICATION"
         */
        public static final String HAS_NOTIFICATION = "HAS_NOTIFICATION";

        /**
         * attribute of Result = "message"
         */
        public static final String MESSAGE = "message";
    }

    /**
     * AGENT_ID is "agentID" with an upper-case "ID". TIME equals Result.TIME ("TIME").
     */
    public class Agent {
        /**
         * attribute of Agent = "agentName"
         */
        public static final String AGENT_NAME = "agentName";
        /**
         * attribute of Agent = "agentID"
         */
        public static final String AGENT_ID = "agentID";
        /**
         * attribute of Agent = "syncTime"
         */
        public static final String SYNC_TIME = "syncTime";
        /**
         * attribute of Agent = "moduleName"
         */
        public static final String MODULE_NAME = "moduleName";
        /**
         * attribute of Agent = "isAdded"
         */
        public static final String IS_ADDED = "isAdded";
        /**
         * attribute of Agent = "TIME"
         */
        public static final String TIME = "TIME";
    }

    /**
     * Values differ from the same-named keys in Result: DESCRIPTION is "description", TIME is
     * "time", and RESULT is "value" rather than "result". DELETE_ALERTS is the singular
     * "deleteAlert", and IS_DISABLED_SERVER_DETAILS is "isDisbaledServers"; both must be matched
     * exactly as spelled.
     */
    public class DetailedResult {
        /**
         * attribute of DetailedResult = "COUNT"
         */
        public static final String COUNT = "COUNT";
        /**
         * attribute of DetailedResult = "description"
         */
        public static final String DESCRIPTION = "description";
        /**
         * attribute of DetailedResult = "time"
         */
        public static final String TIME = "time";
        /**
         * attribute of DetailedResult = "value"
         */
        public static final String RESULT = "value";
        /**
         * attribute of DetailedResult = "deleteAlert"
         */
        public static final String DELETE_ALERTS = "deleteAlert";
        /**
         * attribute of DetailedResult = "isServerDetail"
         */
        public static final String IS_SERVER_DETAIL = "isServerDetail";
        /**
         * attribute of DetailedResult = "isDiskSpace"
         */
        public static final String IS_DISK_SPACE = "isDiskSpace";
        /**
         * attribute of DetailedResult = "isAddedOrRemovedServer"
         */
        public static final String IS_ADDED_OR_REMOVED = "isAddedOrRemovedServer";
        /**
         * attribute of DetailedResult = "isDisbaledServers"
         */
        public static final String IS_DISABLED_SERVER_DETAILS = "isDisbaledServers";
        /**
         * attribute of DetailedResult = "isDefaultPasswordChange"
         */
        public static final String IS_DEFAULT_PASSWORD_CHANGE = "isDefaultPasswordChange";

    }
}
