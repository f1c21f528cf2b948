/*
 * Lazily created singleton whose execute ignores the request and response and always returns the
 * string log360Report.
 */
package com.calvodex.ela.webclient.ember.servlet.adsreports;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Log360ReportAPI {
	private static Log360ReportAPI instance = null;
    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized Log360ReportAPI getInstance() {
        if (instance == null) {
            instance = new Log360ReportAPI();
        }
        return instance;
    }
    public String execute(HttpServletRequest request, HttpServletResponse response) {
		return "log360Report";
	
    }
}
