/*
 * Defines the lifecycle states of a log collector agent. Each constant maps a numeric collector
 * status code to an error code and to zero or more status groups. Static helpers turn a stored
 * status code, or a value in a row keyed by Column, back into a constant, with UNKNOWN as the
 * fallback. They also build arrays of status codes for queries, either from the group tags or from
 * fixed lists, and classify a constant as upgrade, restart-allowed, down, uninstall or
 * upgrade-failed through switch lists.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

import com.adventnet.ds.query.Column;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

public enum LCStatus {
    /**
     * Each constant carries the collector status code that is stored and looked up, an error code,
     * and optional groups; error codes are shared freely, e.g. 60020 by all three upgrade failure
     * constants.
     */
    RUNNING(0, 0,StatusGroup.SUCCESS),
    STOPPED(1, 1),
    CRASHED(2, 2,StatusGroup.OTHER_FAILURE),
    INSTALLFAILED(3, 60001,StatusGroup.INSTALL_FAILED),
    UPGRADEFAILED(4, 60020,StatusGroup.OTHER_FAILURE),
    UPGRADEFAILEDACESSDENIED(7, 60020, StatusGroup.OTHER_FAILURE),
    UPGRADEFAILEDNETWORKERROR(8, 60020, StatusGroup.OTHER_FAILURE),
    INSTALLFAILEDACCESSDENIED(5, 60009, StatusGroup.INSTALL_FAILED),
    INSTALLFAILEDRPCFAILED(6, 60010, StatusGroup.INSTALL_FAILED),
    INSTALLSCHEDULED(10, 60000),
    UNINSTALLSCHEDULED(11, -1),
    /**
     * STOPSCHEDULED sits in both SUCCESS and OTHER_FAILURE, so getStatusArray returns 12 for
     * either group.
     */
    STOPSCHEDULED(12, 1,StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    UPGRADESCHEDULED(13, 60004),
    FORCEUPGRADESCHEDULED(14, 60004),
    RESTARTACTIONSCHEDULED(15, 0,StatusGroup.SUCCESS),
    STARTACTIONSCHEDULED(16, 0),
    INSTALLACTIONSTARTED(20, 60000),
    UNINSTALLACTIONSTARTED(21, -1),
    STOPACTIONSTARTED(22, 1,StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    UPGRADEACTIONSTARTED(23, 60004),
    RESTARTACTIONSTARTED(24, 0,StatusGroup.SUCCESS),
    STARTING(25, 0),
    REMOTEINSTALLREQUEST(50, -1),
    UPGRADEREQUESTRAISED(51, 60004),
    AUTOUPGRADEREQUESTRAISED(52, 60004),
    AGENT_ALREADY_INSTALLED(55, 60005, StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    MANUAL_INSTALL(56, 60001, StatusGroup.OTHER_FAILURE),
    UNKNOWN(101, -1),
    WAITINGFORAPPROVAL(60, -1),
    APPROVED(61, 0, StatusGroup.SUCCESS),
    REJECTED(62, -1),
    AGENTUPGRADED(63, 60004),
    UPGRADE_CANCELLED(64, -1),
    START_MANUAL(71, 1, StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    RESTART_MANUAL(72, 1, StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    STOP_MANUAL(73, 0, StatusGroup.SUCCESS, StatusGroup.OTHER_FAILURE),
    OPERATION_FAILED(75, -1),
    PLATFORM_NOT_SUPPORTED(76, 60015,StatusGroup.OTHER_FAILURE),
    AUDIT_SERVICE_UNAVAILABLE(77, 60013, StatusGroup.OTHER_FAILURE),
    ACCESS_RESTRICTION_SELINUX(78, 60012, StatusGroup.OTHER_FAILURE),
    SSH_CONNECTION_FAILURE(79, 60014, StatusGroup.OTHER_FAILURE),
    UNINSTALLED(100, -1),
    INSTALL_SUCCESS(1000, 0, StatusGroup.SUCCESS),
    NEEDSYNC(26, 0, StatusGroup.SUCCESS),
    /**
     * STOPPEDFROMUI has status 1 like STOPPED, and STOPPED is declared first, so
     * getLogCollectorStatus(1) yields STOPPED and STOPPEDFROMUI is reached only by name.
     */
    STOPPEDFROMUI(1, 27),
    RUNNING_NONREALTIMEUPLOAD(85,60021),
    AGENT_NOT_COMMUNICATING(27,1, StatusGroup.OTHER_FAILURE),
    UPGRADE_AVAILABLE(80, 60002),
    UPGRADE_NEEDED(81, 60003),
    ACL_PACKAGE_UNAVAILABLE(82, 60017, StatusGroup.OTHER_FAILURE);

    /**
     * Tags that getStatusArray filters on; a constant may carry none, one or several.
     */
    public enum StatusGroup {
        SUCCESS,
        INSTALL_FAILED,
        OTHER_FAILURE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The value persisted for an agent and matched by getLogCollectorStatus; getStatus returns it.
     */
    int collectorStatus = 0;
    /**
     * The two-argument constructor sets an empty array rather than null, so getStatusArray can
     * scan every constant without a null check.
     */
    private StatusGroup[] statusGroups;
    int errorCode;

    LCStatus(int collectorStatus, int errorCode) {
        this.collectorStatus = collectorStatus;
        this.errorCode = errorCode;
        this.statusGroups = new StatusGroup[]{};
    }

    LCStatus(int collectorStatus, int errorCode,StatusGroup... statusGroups) {
        this.collectorStatus = collectorStatus;
        this.errorCode = errorCode;
        this.statusGroups = statusGroups;
    }

    public int getStatus() {
        return collectorStatus;
    }

    public StatusGroup[] getStatusGroups() {
        return statusGroups;
    }

    /**
     * Walks the constants in declaration order and keeps the status of each one tagged with the
     * group, without removing duplicates; INSTALL_FAILED yields [3, 5, 6].
     */
    public static Integer[] getStatusArray(StatusGroup queryStatusGroup) {
        return Stream.of(values()).filter(status-> Arrays.asList(status.statusGroups).contains(queryStatusGroup)).map(LCStatus::getStatus).toArray(Integer[]::new);
    }

    /**
     * Returns null when the row lacks the column, but UNKNOWN when the column is present with a
     * null value; a non-Integer value fails the cast with ClassCastException.
     */
    public static LCStatus getLogCollectorStatus(Map<Column,Object> row, Column column) {
        if(row.containsKey(column)){
            return getLogCollectorStatus((Integer)row.get(column));
        }
        return null;
    }

    public static LCStatus getLogCollectorStatus(Integer status) {
        if(status == null) {
            return UNKNOWN;
        }
        // Linear search that returns the first constant with a matching status, so declaration
        // order settles shared codes; status is unboxed here and is non-null after the check
        // above.
        LCStatus[] availableStatus = LCStatus.class.getEnumConstants();
        for(LCStatus check : availableStatus) {
            if(check.getStatus() == status) {
                return check;
            }
        }
        // An unmatched code such as 99 also gives UNKNOWN, so callers cannot tell it from a stored
        // 101 or a null.
        return UNKNOWN;
    }

    /**
     * The argument must be non-null: switching on a null enum throws NullPointerException, as in
     * the other predicates below.
     */
    public static boolean isUpgradeStatus(LCStatus status){
        switch(status){
            case UPGRADEACTIONSTARTED:
            case UPGRADEREQUESTRAISED:
            case UPGRADESCHEDULED:
            case AUTOUPGRADEREQUESTRAISED:
            case AGENTUPGRADED:
            case FORCEUPGRADESCHEDULED:
                return true;
        }
        return false;
    }

    /**
     * True only for settled states: running, stopped, approved, installed or a manual start, stop
     * or restart.
     */
    public static boolean isRestartActionAllowed(LCStatus status){
        switch(status){
            case RUNNING:
            case STOPPED:
            case START_MANUAL:
            case APPROVED:
            case STOP_MANUAL:
            case RESTART_MANUAL:
            case INSTALL_SUCCESS:
                return true;
        }
        return false;
    }

    /**
     * Stopped, crashed, install-failed, stopping and manual or environment-failure states count as
     * down; running, scheduled and upgrade states do not.
     */
    public static boolean isCollectorDownStatus(LCStatus status){
        switch (status){
            case STOPPED:
            case START_MANUAL:
            case STOP_MANUAL:
            case RESTART_MANUAL:
            case INSTALLFAILED:
            case CRASHED:
            case INSTALLFAILEDACCESSDENIED:
            case INSTALLFAILEDRPCFAILED:
            case STOPSCHEDULED:
            case STOPACTIONSTARTED:
            case AGENT_ALREADY_INSTALLED:
            case AUDIT_SERVICE_UNAVAILABLE:
            case ACL_PACKAGE_UNAVAILABLE:
            case ACCESS_RESTRICTION_SELINUX:
            case SSH_CONNECTION_FAILURE:
            case MANUAL_INSTALL:
            case PLATFORM_NOT_SUPPORTED:
                return true;
        }
        return false;
    }

    public static boolean isUnInstallationStatus(LCStatus status){
        switch (status){
            case UNINSTALLACTIONSTARTED:
            case UNINSTALLSCHEDULED:
            case UNINSTALLED:
                return true;
        }
        return false;
    }

    /**
     * A fixed list that currently gives the same codes as getStatusArray(INSTALL_FAILED), but it
     * does not read the group tags.
     */
    public static Integer[] getInstallFailedStatus(){
        return new Integer[]{
                LCStatus.INSTALLFAILED.getStatus(),
                LCStatus.INSTALLFAILEDACCESSDENIED.getStatus(),
                LCStatus.INSTALLFAILEDRPCFAILED.getStatus(),
        };
    }

    /**
     * A fixed list in this order, built without reading OTHER_FAILURE tags, so changing a
     * constant's groups leaves this array as it is.
     */
    public static Integer[] getOtherFailureStatus(){
        return new Integer[]{
                LCStatus.CRASHED.getStatus(),
                LCStatus.UPGRADEFAILED.getStatus(),
                LCStatus.UPGRADEFAILEDACESSDENIED.getStatus(),
                LCStatus.UPGRADEFAILEDNETWORKERROR.getStatus(),
                LCStatus.STOPSCHEDULED.getStatus(),
                LCStatus.STOPACTIONSTARTED.getStatus(),
                LCStatus.START_MANUAL.getStatus(),
                LCStatus.RESTART_MANUAL.getStatus(),
                LCStatus.STOP_MANUAL.getStatus(),
                LCStatus.AGENT_ALREADY_INSTALLED.getStatus(),
                LCStatus.AUDIT_SERVICE_UNAVAILABLE.getStatus(),
                LCStatus.ACL_PACKAGE_UNAVAILABLE.getStatus(),
                LCStatus.ACCESS_RESTRICTION_SELINUX.getStatus(),
                LCStatus.SSH_CONNECTION_FAILURE.getStatus(),
                LCStatus.MANUAL_INSTALL.getStatus(),
                LCStatus.PLATFORM_NOT_SUPPORTED.getStatus()
        };
    }

    /**
     * The three upgrade-failure constants, all sharing error code 60020.
     */
    public static boolean isUpgradeFailed(LCStatus status) {
        switch (status) {
            case UPGRADEFAILED:
            case UPGRADEFAILEDACESSDENIED:
            case UPGRADEFAILEDNETWORKERROR:
                return true;
        }
        return false;
    }
}
