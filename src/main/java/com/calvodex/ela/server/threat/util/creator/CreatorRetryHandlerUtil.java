/*
 * Reschedules the two Creator content syncs, default threat and IP geo info, after a failed
 * download by rewriting the TIME_OF_DAY of their Calendar row and handing the changed schedule to
 * the scheduler. handleCreatorSyncRetry drives this: on failure it counts attempts per sync type
 * in static counters and, while fewer than three retries have been made, asks getNextSyncTimeDelta
 * for a new minute-of-day; on success it resets the counter. The new time lies 15 minutes plus 10
 * per retry after now, and is replaced by a random non-working hour and minute until it falls in a
 * non-working hour and does not clash with the other sync's stored time. The counters are static,
 * so all callers share the same retry state.
 */
package com.calvodex.ela.server.threat.util.creator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.creator.CreatorSyncType;
import com.zoho.za.dae.database.DBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreatorRetryHandlerUtil {
    /**
     * Failures of DEFAULT_THREAT since its last success; incremented on every failure, even past
     * the limit of 3, and read by getNextSyncTimeDelta to lengthen the delay.
     */
    private static AtomicInteger defaultThreatCurrentRetryCount = new AtomicInteger ( 0 );
    /**
     * Separate counter for IP_GEO_INFO, so one sync's failures do not lengthen the other's delay.
     */
    private static AtomicInteger geoInfoCurrentRetryCount = new AtomicInteger ( 0 );

    private static final Logger LOGGER = java.util.logging.Logger.getLogger ( com.calvodex.ela.server.threat.util.creator.CreatorRetryHandlerUtil.class.getName ( ) );
    /**
     * The sync types whose schedule times must not collide; getOtherSyncsScheduleTime copies this
     * list and drops the type being rescheduled.
     */
    private static final ArrayList<CreatorSyncType> DEFAULT_CREATOR_SCHEDULES = new ArrayList<> ( Arrays.asList ( CreatorSyncType.DEFAULT_THREAT, CreatorSyncType.IP_GEO_INFO ) );


    /**
     * Loads the Schedule row named after the sync type with its joined Calendar row, writes the
     * new minute-of-day into TIME_OF_DAY, persists it and passes the same DataObject to the
     * scheduler. A null type or the value -1 changes nothing; any failure is only logged, so the
     * caller cannot tell whether the time changed.
     */
    private static void updateCreatorScheduleTime(CreatorSyncType syncType, long updateSyncTime) {
        try {
            if ( syncType != null && updateSyncTime != -1 ) {
                Persistence persistence = DBManager.getPersistence ( );
                SelectQuery selectQuery = new SelectQueryImpl ( Table.getTable ( "Schedule" ) );
                selectQuery.addSelectColumn ( new Column ( "Schedule", "*" ) );
                selectQuery.addJoin ( new Join ( "Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2 ) );
                selectQuery.addSelectColumn ( new Column ( "Calendar", "*" ) );
                selectQuery.setCriteria ( new Criteria ( new Column ( "Schedule", "SCHEDULE_NAME" ), syncType.toString ( ), 0 ) );
                DataObject dataObject = persistence.get ( selectQuery );
                Row calendarRow = dataObject.getRow ( "Calendar" );
                calendarRow.set ( "TIME_OF_DAY", updateSyncTime );
                dataObject.updateRow ( calendarRow );
                persistence.update ( dataObject );
                SchedulerUtil.getScheduler ( ).updateSchedule ( dataObject );
            }
        } catch (Exception e) {
            LOGGER.log ( Level.SEVERE, "Exception occured while updating the successful creator downloaded time of threat content to TaskEngine ", e );
        }
    }

    /**
     * Uses the current retry count, so with a count of 0 the next run is 15 minutes from now,
     * moved to a random non-working hour if it falls outside one.
     */
    public static void initCreatorScheduleTime(CreatorSyncType syncType) {
        updateCreatorScheduleTime ( syncType, getNextSyncTimeDelta ( syncType ) );
    }

    /**
     * shouldRetry true means the sync failed. getAndIncrement compares the value before
     * incrementing, so counts 0, 1 and 2 each schedule a retry and the fourth failure only logs;
     * since the increment happens first, getNextSyncTimeDelta sees 1, 2 and 3 and adds 25, 35 and
     * 45 minutes. A null syncType throws from the switch.
     */
    public static void handleCreatorSyncRetry(CreatorSyncType syncType, boolean shouldRetry) {
        switch (syncType) {
            case DEFAULT_THREAT:
                if ( shouldRetry ) {
                    if ( defaultThreatCurrentRetryCount.getAndIncrement ( ) < 3 ) {
                        updateCreatorScheduleTime ( syncType, getNextSyncTimeDelta ( syncType ) );
                    } else {
                        LOGGER.log ( Level.SEVERE, "Creator - Default Threat sync failed. Skipping retry as retry threshold has been crossed." );
                    }
                } else {
                    // Reset the sync stats
                    resetSyncStats ( syncType );
                }

                break;

            case IP_GEO_INFO:
                if ( shouldRetry ) {
                    if ( geoInfoCurrentRetryCount.getAndIncrement ( ) < 3 ) {
                        updateCreatorScheduleTime ( syncType, getNextSyncTimeDelta ( syncType ) );
                    } else {
                        LOGGER.log ( Level.SEVERE, "Creator - IP Geo Info sync failed. Skipping retry as retry threshold has been crossed." );
                    }
                } else {
                    // Reset the sync stats
                    resetSyncStats ( syncType );
                }
                break;
        }
    }

    /**
     * Returns minutes since midnight (hour * 60 + minute), the unit written to TIME_OF_DAY.
     * Example: at 23:50 with a DEFAULT_THREAT count of 1 the offset is 25, giving 75 minutes, so
     * hour becomes (23 + 1) % 24 = 0 and minutes 15, a time of 15.
     */
    private static long getNextSyncTimeDelta(CreatorSyncType syncType) {
        Calendar rightNow = Calendar.getInstance ( );

        int hour = rightNow.get ( Calendar.HOUR_OF_DAY );
        int minutes = rightNow.get ( Calendar.MINUTE );


        ArrayList<Long> OtherSyncTypeScheduleTime = getOtherSyncsScheduleTime ( syncType );
        int incrementMinutes = 0;

        switch (syncType) {
            case DEFAULT_THREAT:
                incrementMinutes = 15 + ( 10 * defaultThreatCurrentRetryCount.get ( ) );
                break;

            case IP_GEO_INFO:
                incrementMinutes = 15 + ( 10 * geoInfoCurrentRetryCount.get ( ) );
                break;
        }

        minutes = minutes + incrementMinutes;

        // Carries whole hours out of the minute total and wraps past midnight.
        if ( minutes >= 60 ) {
            hour = ( hour + minutes / 60 ) % 24;
            minutes = minutes % 60;
        }
        ArrayList<Integer> nonWorkingHours = ThreatConfigInfo.getNonWorkingHours ( );
        int nonWorkingHoursLength = nonWorkingHours.size ( );
        boolean retryRandomHours = true;
        long time;
        // Pick a random non-working hour until the time is free of the other syncs' schedules
        do {
            time = ( hour * 60L ) + minutes;
            // A time outside the configured non-working hours, or equal to the other sync's stored
            // TIME_OF_DAY, is replaced by a random hour from the list and a random minute 0-59 and
            // checked again; the loop exits only once both tests pass, so it relies on a non-empty
            // list.
            if ( !nonWorkingHours.contains ( hour ) || OtherSyncTypeScheduleTime.contains ( time ) ) {
                int index = (int) ( Math.random ( ) * nonWorkingHoursLength );
                hour = nonWorkingHours.get ( index );
                minutes = (int) ( Math.random ( ) * 60 );
            } else {
                retryRandomHours = false;
            }
        } while (retryRandomHours);
        time = ( hour * 60L ) + minutes;

        LOGGER.log ( Level.INFO, "The retry schedule of " + syncType + " has been updated to " + hour + ":" + minutes + ( hour < 12 ? "AM" : "PM" ) );


        return time;
    }

    /**
     * True once the counter has reached 3, i.e. three retries were scheduled since the last reset;
     * unhandled types give false.
     */
    public static boolean isMaxAttemptReached(CreatorSyncType syncType) {
        switch (syncType) {
            case DEFAULT_THREAT:
                return defaultThreatCurrentRetryCount.get ( ) >= 3;
            case IP_GEO_INFO:
                return geoInfoCurrentRetryCount.get ( ) >= 3;
        }
        return false;
    }

    /**
     * Any type other than DEFAULT_THREAT clears the geo info counter.
     */
    private static void resetSyncStats(CreatorSyncType syncType) {
        if ( syncType == CreatorSyncType.DEFAULT_THREAT ) {
            defaultThreatCurrentRetryCount.set ( 0 );
        } else {
            geoInfoCurrentRetryCount.set ( 0 );
        }
    }

    /**
     * Reads the stored TIME_OF_DAY of every type in DEFAULT_CREATOR_SCHEDULES except syncType with
     * one query whose criteria OR the remaining schedule names together, then picks each Calendar
     * row out of the result by name. On any failure the list built so far, possibly empty, is
     * returned and the caller then sees no collisions.
     */
    private static ArrayList<Long> getOtherSyncsScheduleTime(CreatorSyncType syncType) {
        ArrayList<Long> otherScheduledTimes = new ArrayList<> ( );
        // Copied so that remove does not alter the shared static list.
        ArrayList<CreatorSyncType> creatorSyncTypes = new ArrayList<> ( DEFAULT_CREATOR_SCHEDULES );
        creatorSyncTypes.remove ( syncType );
        try {
            Persistence persistence = DBManager.getPersistence ( );

            SelectQuery selectQuery = new SelectQueryImpl ( Table.getTable ( "Schedule" ) );
            selectQuery.addSelectColumn ( new Column ( "Schedule", "*" ) );
            selectQuery.addJoin ( new Join ( "Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2 ) );
            selectQuery.addSelectColumn ( new Column ( "Calendar", "TIME_OF_DAY" ) );
            selectQuery.addSelectColumn ( new Column ( "Calendar", "SCHEDULE_ID" ) );
            Criteria criteria, fullCriteria = null;
            for (CreatorSyncType creatorSynctype : creatorSyncTypes) {
                if ( fullCriteria == null ) {
                    fullCriteria = new Criteria ( new Column ( "Schedule", "SCHEDULE_NAME" ), creatorSynctype.toString ( ), 0 );
                } else {
                    fullCriteria = fullCriteria.or ( new Criteria ( new Column ( "Schedule", "SCHEDULE_NAME" ), creatorSynctype.toString ( ), 0 ) );
                }
            }
            selectQuery.setCriteria ( fullCriteria );
            DataObject dataObject = persistence.get ( selectQuery );

            for (CreatorSyncType creatorSynctype : creatorSyncTypes) {
                criteria = new Criteria ( new Column ( "Schedule", "SCHEDULE_NAME" ), creatorSynctype.toString ( ), 0 );
                Row calendarRow = dataObject.getRow ( "Calendar", criteria );
                long scheduledTime = (Long) calendarRow.get ( "TIME_OF_DAY" );

                otherScheduledTimes.add ( scheduledTime );
            }

        } catch (Exception e) {
            LOGGER.log ( Level.SEVERE, "Exception occured while fetching the " + syncType + " Schedule time ", e );
        }

        return otherScheduledTimes;
    }
}
