/*
 * Tests export period computation and schedule building in ExportScheduleUtil, and request
 * building in ClientTableExportScheduleTask. Periods are computed at one fixed run instant in UTC.
 * The "previous" periods are whole calendar days, weeks or months that end where the current one
 * starts, while the "last" periods end at the run itself. buildRequest merges the saved
 * ADDITIONAL_PARAMS with the schedule's settings into a new request.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;

/** A scheduled export run: the period it covers and the request handed to the export. */
public class ExportScheduleTest {

    private static final ZoneId UTC = ZoneId.of("UTC");

    /**
     * Epoch milliseconds for a UTC wall-clock time, with zero seconds.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, UTC).toInstant().toEpochMilli();
    }

    @Test
    public void previousPeriodsEndAtTheStartOfTheCurrentOneAndLastPeriodsAtTheRun() {
        // The run falls on a Wednesday at 10:37.
        long run = at(2024, 5, 15, 10, 37);
        // The time type is passed as the enum constant's ordinal.
        JSONObject prevDay = ExportScheduleUtil.getExportPeriod(ExportScheduleUtil.TimeType.PREV_DAY.ordinal(), run, UTC);
        assertEquals(at(2024, 5, 14, 0, 0), prevDay.getLong("startTime"));
        // From midnight of the day before to midnight of the run day, so the run's own morning is
        // left out.
        assertEquals(at(2024, 5, 15, 0, 0), prevDay.getLong("endTime"));

        JSONObject lastHour = ExportScheduleUtil.getExportPeriod(ExportScheduleUtil.TimeType.LAST_HOUR.ordinal(), run, UTC);
        // Exactly 60 minutes back from the run, keeping its :37 minutes.
        assertEquals(at(2024, 5, 15, 9, 37), lastHour.getLong("startTime"));
        assertEquals(at(2024, 5, 15, 10, 37), lastHour.getLong("endTime"));

        JSONObject prevWeek = ExportScheduleUtil.getExportPeriod(ExportScheduleUtil.TimeType.PREV_WEEK.ordinal(), run, UTC);
        // The run's week starts on the Monday two days earlier, so the previous week is the seven
        // days before that Monday.
        assertEquals("the Monday before", at(2024, 5, 6, 0, 0), prevWeek.getLong("startTime"));
        assertEquals(at(2024, 5, 13, 0, 0), prevWeek.getLong("endTime"));

        JSONObject prevMonth = ExportScheduleUtil.getExportPeriod(ExportScheduleUtil.TimeType.PREV_MONTH.ordinal(), run, UTC);
        // From the first of the month before to the first of the run's month.
        assertEquals(at(2024, 4, 1, 0, 0), prevMonth.getLong("startTime"));
        assertEquals(at(2024, 5, 1, 0, 0), prevMonth.getLong("endTime"));
    }

    @Test
    public void aRunExportsTheSavedRequestForItsPeriod() {
        // Saved parameters carrying an operation, a policy id and a format value that the
        // schedule's own format overrides.
        JSONObject saved = new JSONObject().put("OPERATION", "CREATE").put("POLICY_ID", 7).put("FORMAT", "old");
        JSONObject config = new JSONObject().put("EXPORT_ID", 12L).put("SCHEDULE_ID", 34L).put("EXPORT_FORMAT", "pdf")
                .put("EXPORT_TIME_TYPE", ExportScheduleUtil.TimeType.PREV_DAY.ordinal()).put("TABLE_NAME", "CORRELATION_HISTORY")
                .put("EMAIL_ADDRESS", "admin@localhost").put("ADDITIONAL_PARAMS", saved);

        JSONObject request = ClientTableExportScheduleTask.buildRequest(config, at(2024, 5, 15, 10, 37));

        // OPERATION is dropped, POLICY_ID kept, and FORMAT taken from EXPORT_FORMAT. EXPORT_ID and
        // TABLE_NAME are copied over and IS_SCHEDULED is set.
        assertFalse(request.has("OPERATION"));
        assertEquals(7, request.getInt("POLICY_ID"));
        assertEquals("pdf", request.getString("FORMAT"));
        assertEquals(12L, request.getLong("EXPORT_ID"));
        assertTrue(request.getBoolean("IS_SCHEDULED"));
        assertEquals("CORRELATION_HISTORY", request.getString("TABLE_NAME"));
        // DATE is the period for EXPORT_TIME_TYPE at the run time, so its end lies after its
        // start.
        assertTrue(request.getJSONObject("DATE").getLong("endTime") > request.getJSONObject("DATE").getLong("startTime"));
        // saved still has OPERATION while the request does not, so the request cannot be the saved
        // object itself.
        assertEquals("the saved request is left as it was", "CREATE", saved.getString("OPERATION"));
    }

    @Test
    public void aOneTimeScheduleInThePastIsRefused() {
        // A one-time schedule at 1000 ms built with the current time 2000 ms lies in the past and
        // must be refused with this exact message.
        JSONObject request = new JSONObject().put("FREQUENCY", ExportScheduleUtil.Frequency.ONCE.ordinal())
                .put("TIME", new JSONObject().put("SCHEDULE_AT", 1000L));
        try {
            ExportScheduleUtil.buildSchedule("s", ClientTableExportScheduleTask.class.getName(), request, 2000L);
            org.junit.Assert.fail("a schedule in the past was built");
        } catch (IllegalArgumentException expected) {
            assertEquals("Schedule time has passed", expected.getMessage());
        }
    }
}
