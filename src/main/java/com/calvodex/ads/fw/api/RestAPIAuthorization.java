package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a REST API request may run, and cleans up after it.
 */
public interface RestAPIAuthorization {

    boolean isAuthorized(HttpServletRequest request) throws Exception;

    /**
     * Undoes what the authorisation set up for the request (e.g. the credential it installed).
     */
    void cleanupTask(HttpServletRequest request, HttpServletResponse response);
}
