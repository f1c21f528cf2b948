package com.calvodex.ads.fw.anomalydetection.SmartThreshold;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.zoho.za.ano.ml.model.Event;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Smart thresholds: instead of a fixed count, an alert profile fires for a host when the events
 * matching it within the window are more than usual for that weekday and hour. "Usual" is learnt
 * per profile, host, weekday and hour from the hourly counts seen so far (their mean and standard
 * deviation, ADSSmartThresholdModel rows); the threshold is mean + 3 standard deviations, at
 * least 1, and no anomaly is reported before MIN_SAMPLES hours of that kind were seen.
 */
public class SmartThresholdUtil {

    private static final Logger LOGGER = Logger.getLogger(SmartThresholdUtil.class.getName());
    private static final String TABLE = "ADSSmartThresholdModel";
    static final int MIN_SAMPLES = 3;

    /** Statistics of the hourly counts of one profile, host, weekday and hour (Welford). */
    static final class Baseline {
        long samples;
        double mean;
        double m2;

        void add(double value) {
            samples++;
            double delta = value - mean;
            mean += delta / samples;
            m2 += delta * (value - mean);
        }

        double stdDev() {
            return samples < 2 ? 0 : Math.sqrt(m2 / (samples - 1));
        }

        int threshold() {
            return Math.max(1, (int) Math.ceil(mean + 3 * stdDev()));
        }
    }

    /** The recent events and the hour being counted for one profile and host. */
    static final class HostState {
        final Deque<Long> times = new ArrayDeque<Long>();
        long currentHourStart = -1;
        int currentHourCount;
    }

    private static final Map<String, Baseline> BASELINES = new ConcurrentHashMap<String, Baseline>();
    private static final Map<String, HostState> STATES = new ConcurrentHashMap<String, HostState>();
    private static final Map<Long, Boolean> CONFIGURED = new ConcurrentHashMap<Long, Boolean>();
    private static ZoneId zone = ZoneId.systemDefault();

    private SmartThresholdUtil() {
    }

    static void setZone(ZoneId timeZone) {
        zone = timeZone;
    }

    private static String key(long notifId, long hostId, int day, int hour) {
        return notifId + ":" + hostId + ":" + day + ":" + hour;
    }

    /** Marks the profile as using a smart threshold; its models start empty. */
    public static void configureSmartThreshold(Long alertProfileId) {
        CONFIGURED.put(alertProfileId, Boolean.TRUE);
    }

    /** Stops the smart threshold of the profile and forgets what was learnt for it. */
    public static void deleteSmartThreshold(Long alertProfileId) {
        CONFIGURED.remove(alertProfileId);
        String prefix = alertProfileId + ":";
        BASELINES.keySet().removeIf(key -> key.startsWith(prefix));
        STATES.keySet().removeIf(key -> key.startsWith(prefix));
        try {
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(TABLE, "NOTIF_ID"), alertProfileId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Smart threshold models of " + alertProfileId + " not deleted", e);
        }
    }

    /** Forgets what was learnt for these hosts of the profile; from the database too when persisted. */
    public static void deleteSmartThresholdModels(long notifId, List<Long> hostIds, Boolean persisted) {
        for (Long hostId : hostIds) {
            String prefix = notifId + ":" + hostId + ":";
            BASELINES.keySet().removeIf(key -> key.startsWith(prefix));
            STATES.remove(notifId + ":" + hostId);
        }
        if (Boolean.TRUE.equals(persisted) && !hostIds.isEmpty()) {
            try {
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(TABLE, "NOTIF_ID"), notifId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(TABLE, "HOST_ID"), hostIds.toArray(), QueryConstants.IN)));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Smart threshold models of " + notifId + " not deleted", e);
            }
        }
    }

    /** Loads the stored models of every profile. */
    public static void loadSmartThresholdBaseModels() {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            for (Iterator<?> rows = dataObject.getRows(TABLE); rows.hasNext();) {
                Row row = (Row) rows.next();
                Baseline baseline = new Baseline();
                baseline.samples = ((Number) row.get("SAMPLES")).longValue();
                baseline.mean = ((Number) row.get("MEAN")).doubleValue();
                baseline.m2 = ((Number) row.get("M2")).doubleValue();
                long notifId = ((Number) row.get("NOTIF_ID")).longValue();
                BASELINES.put(key(notifId, ((Number) row.get("HOST_ID")).longValue(), ((Number) row.get("DAY_OF_WEEK")).intValue(),
                        ((Number) row.get("HOUR")).intValue()), baseline);
                CONFIGURED.put(notifId, Boolean.TRUE);
            }
            LOGGER.info(BASELINES.size() + " smart threshold models loaded");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Smart threshold models not loaded", e);
        }
    }

    /**
     * Counts the event (its TIME, epoch millis) for the profile and host and tells whether the
     * events of the last durationMinutes are an anomaly: isThresholdAnomaly, thresholdCount (the
     * learnt threshold) and currentCount. Only events on the given days between startHour and
     * endHour (exclusive) are judged. With learn, finished hours are added to the model.
     */
    public static JSONObject getThresholdCount(Event event, Long notifId, Long hostId, int durationMinutes, int startHour, int endHour, DayOfWeek[] days, Boolean learn) {
        JSONObject result = new JSONObject();
        long time = Long.parseLong(event.get("TIME"));
        ZonedDateTime moment = Instant.ofEpochMilli(time).atZone(zone);
        int day = moment.getDayOfWeek().getValue();
        int hour = moment.getHour();
        String stateKey = notifId + ":" + hostId;
        HostState state = STATES.computeIfAbsent(stateKey, k -> new HostState());
        int count;
        synchronized (state) {
            long hourStart = time - time % 3600000L;
            if (state.currentHourStart != hourStart) {
                if (state.currentHourStart >= 0 && Boolean.TRUE.equals(learn)) {
                    ZonedDateTime finished = Instant.ofEpochMilli(state.currentHourStart).atZone(zone);
                    learn(notifId, hostId, finished.getDayOfWeek().getValue(), finished.getHour(), state.currentHourCount);
                }
                state.currentHourStart = hourStart;
                state.currentHourCount = 0;
            }
            state.currentHourCount++;
            state.times.addLast(time);
            long from = time - durationMinutes * 60000L;
            while (!state.times.isEmpty() && state.times.peekFirst() <= from) {
                state.times.removeFirst();
            }
            count = state.times.size();
        }
        Baseline baseline = BASELINES.get(key(notifId, hostId, day, hour));
        boolean inSchedule = (days == null || days.length == 0 || Arrays.asList(days).contains(moment.getDayOfWeek()))
                && (startHour == endHour || (hour >= startHour && hour < endHour));
        boolean trained = baseline != null && baseline.samples >= MIN_SAMPLES;
        int threshold = trained ? baseline.threshold() : 0;
        result.put("currentCount", count);
        result.put("thresholdCount", threshold);
        result.put("isThresholdAnomaly", CONFIGURED.containsKey(notifId) && inSchedule && trained && count > threshold);
        return result;
    }

    private static void learn(long notifId, long hostId, int day, int hour, int count) {
        String key = key(notifId, hostId, day, hour);
        Baseline baseline = BASELINES.computeIfAbsent(key, k -> new Baseline());
        synchronized (baseline) {
            baseline.add(count);
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "NOTIF_ID"), notifId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(TABLE, "HOST_ID"), hostId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn(TABLE, "DAY_OF_WEEK"), day, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn(TABLE, "HOUR"), hour, QueryConstants.EQUAL));
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, criteria);
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
            row.set("NOTIF_ID", notifId);
            row.set("HOST_ID", hostId);
            row.set("DAY_OF_WEEK", day);
            row.set("HOUR", hour);
            row.set("SAMPLES", baseline.samples);
            row.set("MEAN", baseline.mean);
            row.set("M2", baseline.m2);
            if (isNew) {
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Smart threshold model not stored", e);
        }
    }
}
