package com.adventnet.la;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The time range a request asks for: the parameters startDate and endDate, else the named
 * period timeFrame, else today; read in the client's time zone (clientTimeZoneID of the
 * session).
 */
public class HtmlTimePack {

    private final TimePack timePack;

    public HtmlTimePack(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String zoneID = session != null ? (String) session.getAttribute("clientTimeZoneID") : null;
        TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
        String start = request.getParameter("startDate");
        String end = request.getParameter("endDate");
        if (start != null && end != null) {
            timePack = new TimePack(start, end, timeZone);
        } else if (request.getParameter("timeFrame") != null) {
            timePack = new TimePack(request.getParameter("timeFrame"), timeZone);
        } else {
            timePack = new TimePack(timeZone);
        }
    }

    public TimePack getTimePack() {
        return timePack;
    }
}
