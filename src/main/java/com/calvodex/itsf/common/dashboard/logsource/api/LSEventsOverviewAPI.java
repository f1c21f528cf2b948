/*
 * Serves two servlet endpoints that return event count overviews, one for application log sources
 * and one for FIM log sources, through one lazily created shared instance. Each handler wraps the
 * request and response in a ClientRequestHandler and sets a JSON content type. It requires the
 * "request" parameter and gets the count from an implementation obtained through ImplProvider. A
 * failure and a missing parameter both set status 7427, and the response is then written after its
 * status message is resolved for the client locale.
 */
package com.calvodex.itsf.common.dashboard.logsource.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This class is used to support the APIs that return event count overviews
 * for application and FIM log sources.
 * </p>
 */
public class LSEventsOverviewAPI {

    private static final Logger LOGGER = Logger.getLogger(LSEventsOverviewAPI.class.getName());

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile LSEventsOverviewAPI instance = null;

    private LSEventsOverviewAPI() {

    }

    /**
     * The unlocked check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static LSEventsOverviewAPI getInstance() {
        if (instance == null) {
            synchronized (LSEventsOverviewAPI.class) {
                if (instance == null) {
                    instance = new LSEventsOverviewAPI();
                }
            }
        }
        return instance;
    }

    public void getAppEventOverview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The parameter only gates the call; its value is not read here, and the implementation
        // receives the whole requestHandler.
        if (requestString != null) {
            try {
                Object res = ImplProvider.getLSEventsOverviewImpl().getEventCount(requestHandler);
                responseBuilder.setResponse(res);
            } catch (Exception exception) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE, "Exception occurred while getting count for Application events ", exception);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Reached on success, on failure and on a missing parameter, so the client gets a JSON
        // body in each of these cases.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    public void getFIMEventOverview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Same flow as getAppEventOverview, differing only in the implementation that supplies the
        // count and in the log message.
        if (requestString != null) {
            try {
                Object res = ImplProvider.getLSFIMEventsOverviewImpl().getEventCount(requestHandler);
                responseBuilder.setResponse(res);
            } catch (Exception exception) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE, "Exception occurred while getting count for FIM events ", exception);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

}
