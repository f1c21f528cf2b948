/*
 * Wraps a request so that date-bearing parameters reflect the selected calendar range. For the
 * "request" and "params" JSON parameters, getParameter finds or builds a DATE object. It takes it
 * from the JSON itself, its nested export parameters, explicit start and end dates, or the
 * session. For any non-custom range it then recomputes the times in the client's time zone and
 * returns the rewritten JSON. On the IMWorkflow page, startTime and endTime are recomputed the
 * same way, while other parameters and any call that throws return the underlying value unchanged.
 */
package com.adventnet.sa.webclient;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ela.server.common.calendar.CalendarRanges;
import com.calvodex.ela.server.common.calendar.CalendarTimePack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;

public class ElaHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(ElaHttpServletRequestWrapper.class.getName());

    /**
     * Kept only to log the request URI when rewriting fails.
     */
    private HttpServletRequest request;

    public ElaHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    @Override
    public String getParameter(String paramName) {
        // A missing parameter skips all rewriting and falls through to return null.
        try {
            if (super.getParameter(paramName) != null) {

                /*
                 * To pass date params(startDate, endTime...., CALENDAR_LABEL) as request param with handling of export calendar selection
                 */ 
                if (paramName.equals("request") || paramName.equals("params")) {
                    JSONObject requestJson = new JSONObject(super.getParameter(paramName));
                    JSONObject date = requestJson.optJSONObject("DATE");

                    // date nested in the export request params
                    if (date == null && requestJson.has("EXPORT_REQUEST_PARAMS")) {
                        // The nested object is the one held inside requestJson, so later edits to
                        // date show up in the returned JSON without putting it back. If the nested
                        // params have no DATE, date stays null and the session fallback below adds
                        // one at the top level.
                        date = requestJson.optJSONObject("EXPORT_REQUEST_PARAMS").optJSONObject("DATE");

                        // explicit start and end dates form a custom range
                    } else if (date == null && requestJson.has("startDate") && requestJson.has("endDate")) {
                        // The range is marked custom so the recomputation below leaves these
                        // parsed times alone; a date that does not match the calendar format
                        // throws, and the raw parameter is returned.
                        date = new JSONObject();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
                        date.put("CALENDAR_LABEL", CalendarRanges.CUSTOM_RANGE.getRangeLabel());
                        date.put("startDate", requestJson.optString("startDate", null));
                        date.put("endDate", requestJson.optString("endDate", null));
                        date.put("startTime", simpleDateFormat.parse(requestJson.optString("startDate", null)).getTime());
                        date.put("endTime", simpleDateFormat.parse(requestJson.optString("endDate", null)).getTime());
                        requestJson.put("DATE", date);
                    }

                    // fall back to the dates stored in the session
                    if (date == null) {
                        // Any of these session values may be absent; JSONObject.put with a null
                        // value removes the key rather than storing null.
                        date = new JSONObject();
                        date.put("CALENDAR_LABEL", super.getSession().getAttribute("CALENDAR_LABEL"));
                        date.put("startTime", super.getSession().getAttribute("startTime"));
                        date.put("endTime", super.getSession().getAttribute("endTime"));

                        date.put("startDate", super.getSession().getAttribute("startDate"));
                        date.put("endDate", super.getSession().getAttribute("endDate"));

                        requestJson.put("DATE", date);
                    }

                    // The label in date wins; the session label is used only when date has none.
                    CalendarRanges calendarRanges = CalendarRanges.getCalendarRange(date.optString("CALENDAR_LABEL", (String) super.getSession().getAttribute("CALENDAR_LABEL")));

                    // When set, the dates already in date are kept even for a non-custom range.
                    boolean excludeFromSession = date.optBoolean("excludeFromSession", false);

                    // recompute date params from the calendar range in the client's time zone
                    if (!calendarRanges.equals(CalendarRanges.CUSTOM_RANGE) && !excludeFromSession) {
                        TimeZone tz = TimeZone.getTimeZone((String) super.getSession().getAttribute("clientTimeZoneID"));
                        CalendarTimePack timePack = calendarRanges.getTimePack(tz);
                        date.put("startTime", timePack.getStartTime());
                        date.put("endTime", timePack.getEndTime());
                        date.put("startDate", DateFormatUtil.getCalendarDateString(new Date(timePack.getStartTime()), tz));
                        date.put("endDate", DateFormatUtil.getCalendarDateString(new Date(timePack.getEndTime()), tz));
                    }
                    // The JSON is reparsed and rewritten on every call, so each read gets times
                    // computed at that moment.
                    return requestJson.toString();
                }

                // recompute start and end times for the workflow page from the selected calendar range
                if (super.getRequestURI().contains("Incident/IMWorkflow")) {
                    if (paramName.equals("startTime") || paramName.equals("endTime")) {
                        String value = super.getParameter(paramName);

                        CalendarRanges calendarRanges = CalendarRanges.getCalendarRange(super.getParameter("CALENDAR_LABEL"));

                        if (!calendarRanges.equals(CalendarRanges.CUSTOM_RANGE)) {
                            TimeZone tz = TimeZone.getTimeZone((String) super.getSession().getAttribute("clientTimeZoneID"));
                            CalendarTimePack timePack = calendarRanges.getTimePack(tz);
                            if (paramName.equals("startTime")) {
                                value = timePack.getStartTime().toString();
                            } else if (paramName.equals("endTime")) {
                                value = timePack.getEndTime().toString();
                            }
                        }
                        return value;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Falling through after logging returns the unmodified parameter.
            LOGGER.log(Level.INFO, "Exception occurred in URL - {0}", request.getRequestURI());
        }

        return super.getParameter(paramName);
    }
}
