/*
 * Keeps the session's calendar range in step with each request before passing it down the chain. A
 * session with no range label gets a default, an explicit CALENDAR_LABEL parameter replaces it,
 * and explicit startDate/endDate parameters are stored unless the request opts out. When no label
 * parameter is sent, the label and the opt-out flag are read from a DATE object inside a "params"
 * or "request" JSON parameter. Any named range other than the custom one is then worked out in the
 * session's client time zone and written back as date strings and epoch times.
 */
package com.adventnet.sa.webclient;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.google.common.base.Strings;
import com.calvodex.ela.server.common.calendar.CalendarRanges;
import com.calvodex.ela.server.common.calendar.CalendarTimePack;
import com.calvodex.ela.server.common.license.ProductsAndComponents;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RequestModificationFilter implements Filter {

    private FilterConfig config = null;
    @SuppressWarnings("unused")
    private ServletContext moServletContext = null;

    private static final Logger LOGGER = Logger.getLogger(RequestModificationFilter.class.getName());

    public void destroy() {
        config = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // The wrapper, not the raw request, is what later filters and servlets receive at the end
        // of doFilter.
        HttpServletRequestWrapper wrappedReq = new ElaHttpServletRequestWrapper(req);

        if(wrappedReq.getSession().getAttribute("CALENDAR_LABEL")==null) {
            boolean isdemo = CommonUtil.isDemo();
            boolean isLog360Request = ProductsAndComponents.LOG360.getProductName().equalsIgnoreCase(request.getParameter("PRODUCT_NAME"));
            // Demo mode and requests naming the Log360 product start on the custom range; all
            // others start on today.
            if (isdemo || isLog360Request) {
                wrappedReq.getSession().setAttribute("CALENDAR_LABEL", CalendarRanges.CUSTOM_RANGE.getRangeLabel());
            } else {
                wrappedReq.getSession().setAttribute("CALENDAR_LABEL", CalendarRanges.TODAY.getRangeLabel());
            }
        }

        String startDate = wrappedReq.getParameter("startDate");
        String endDate = wrappedReq.getParameter("endDate");
        String calLabel = wrappedReq.getParameter("CALENDAR_LABEL");
        boolean excludeFromSession = false;
        JSONObject date = null ;

        if(!Strings.isNullOrEmpty(calLabel)) {
            wrappedReq.getSession().setAttribute("CALENDAR_LABEL", calLabel);
        }

        // Both dates must be present; a lone startDate or endDate is ignored. With
        // excludeFromSession=true the dates stay out of the session, and the flag also blocks the
        // range recalculation below.
        if (startDate != null && endDate != null) {
            if (!"true".equals(wrappedReq.getParameter("excludeFromSession"))) {
                wrappedReq.getSession().setAttribute("startDate", startDate);
                wrappedReq.getSession().setAttribute("endDate", endDate);
            } else {
                excludeFromSession = true;
            }
        }
        try{
            // The JSON is parsed only when the top-level label is empty and the raw parameter text
            // contains CALENDAR_LABEL as a substring, so a request carrying its own label never
            // has its JSON inspected.
            if (Strings.isNullOrEmpty(calLabel) && wrappedReq.getParameterMap().containsKey("params") && wrappedReq.getParameter("params").contains("CALENDAR_LABEL")) {
                date = new JSONObject(wrappedReq.getParameter("params")).optJSONObject("DATE");
            } else if (Strings.isNullOrEmpty(calLabel) && wrappedReq.getParameterMap().containsKey("request") && wrappedReq.getParameter("request").contains("CALENDAR_LABEL")) {
                JSONObject reqJson = new JSONObject(wrappedReq.getParameter("request"));
                date = reqJson.optJSONObject("DATE");
                if (date == null) {
                    // If neither DATE nor EXPORT_REQUEST_PARAMS.DATE exists, getJSONObject throws
                    // and the catch below logs it, skipping the recalculation.
                    date = reqJson.getJSONObject("EXPORT_REQUEST_PARAMS").getJSONObject("DATE");
                }
            }
            if(date != null) {
                excludeFromSession = date.optBoolean("excludeFromSession", false);
                // A DATE object without its own label falls back to the session's current label.
                calLabel = date.optString("CALENDAR_LABEL", (String) wrappedReq.getSession().getAttribute("CALENDAR_LABEL"));
            }
            // Runs after the explicit-date step, so a named range such as today overwrites dates
            // stored from parameters in the same request, while the custom range keeps whatever
            // dates were stored.
            if (!Strings.isNullOrEmpty(calLabel) && !calLabel.equals(CalendarRanges.CUSTOM_RANGE.getRangeLabel()) && !excludeFromSession) {
                // TimeZone.getTimeZone yields GMT for an ID it does not recognise.
                TimeZone tz = TimeZone.getTimeZone((String) wrappedReq.getSession().getAttribute("clientTimeZoneID"));
                CalendarTimePack calendarTimePack = CalendarRanges.getCalendarRange(calLabel).getTimePack(tz);

                // Session values change only when the range supplies both ends.
                if (calendarTimePack.getStartTime() != null && calendarTimePack.getEndTime() != null) {
                    wrappedReq.getSession().setAttribute("startDate", DateFormatUtil.getCalendarDateString(new Date(calendarTimePack.getStartTime()), tz));
                    wrappedReq.getSession().setAttribute("endDate", DateFormatUtil.getCalendarDateString(new Date(calendarTimePack.getEndTime()), tz));
                    wrappedReq.getSession().setAttribute("startTime", calendarTimePack.getStartTime());
                    wrappedReq.getSession().setAttribute("endTime", calendarTimePack.getEndTime());
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the request still continues down the chain with whatever
            // session values were already set.
            LOGGER.info(e.getMessage());
            LOGGER.log(Level.INFO, "Exception occurred while accessing url - {0}", req.getRequestURI());
        }
        chain.doFilter(wrappedReq, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        config = filterConfig;
        moServletContext = filterConfig.getServletContext();
    }
}
