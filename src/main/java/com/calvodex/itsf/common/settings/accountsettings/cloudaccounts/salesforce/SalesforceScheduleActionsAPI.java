/*
 * Enables or disables a scheduled Salesforce log collection from HTTP request parameters. Each
 * action builds an anonymous RequestPreExecutor: its constructor reads the parameters, and
 * getResult runs the shared checks, then a preUpdateAction with the log type, then the action's
 * execute. getResult then writes a single JSON response. execute checks the required parameters,
 * resolves the log format from logtype, and hands hostId, collectionConfigId and source to
 * CloudDataSourceHandler. A BaseStatusCode thrown anywhere becomes the response status, and any
 * other exception is logged and mapped to one generic status.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SalesforceScheduleActionsAPI {
    private static final Logger LOGGER = Logger.getLogger(
            SalesforceScheduleActionsAPI.class.getName()
    );
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static SalesforceScheduleActionsAPI instance = null;

    private SalesforceScheduleActionsAPI() {
    }

    public static SalesforceScheduleActionsAPI getInstance() {
        if(instance == null) {
            synchronized (SalesforceScheduleActionsAPI.class) {
                if(instance == null) {
                    instance = new SalesforceScheduleActionsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null because getResult has already written the response through the request handler.
     */
    public String disableSchedule(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute() throws Exception {
                // Disabling needs all four parameters. If any is null, the action throws a status
                // code that getResult writes as the response.
                if (logType != null && hostId != null && collectionConfigId != null && source != null) {
                    LogFormats logFormats = LogFormats.getFormat(logType);
                    JSONObject request = new JSONObject();
                    request.put("hostId",hostId);
                    request.put("collectionConfigId",collectionConfigId);
                    request.put("source",source);
                    CloudDataSourceHandler.disableDataSource(request, DeviceCategory.SALESFORCE, logFormats);
                } else {
                    LOGGER.log(Level.SEVERE,"Invalid Params found");
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
        }.getResult();
        return null;
    }

    public String enableSchedule(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute() throws Exception {
                // Unlike disable, source is not required here. If it is null, JSONObject.put drops
                // the key, so the request reaches enableDataSource with no source entry.
                if (logType != null && hostId != null && collectionConfigId != null) {
                    LogFormats logFormats = LogFormats.getFormat(logType);
                    JSONObject request = new JSONObject();
                    request.put("hostId",hostId);
                    request.put("collectionConfigId",collectionConfigId);
                    request.put("source",source);
                    CloudDataSourceHandler.enableDataSource(request, DeviceCategory.SALESFORCE, logFormats);
                } else {
                    LOGGER.log(Level.SEVERE,"Invalid Params found");
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
        }.getResult();
        return null;
    }

    /**
     * Template for one schedule request: subclasses supply execute, which reads the fields the
     * constructor filled in. Callers must call getResult to run it and send the response.
     */
    @SuppressWarnings("unused")
    abstract static class RequestPreExecutor {
        ClientRequestHandler requestHandler;
        String logType;
        String hostId;
        String collectionConfigId;
        String source;
        /**
         * Read from the mTCall parameter and used only in the error log written by getResult.
         */
        String mtCall;

        public RequestPreExecutor (HttpServletRequest req, HttpServletResponse resp) {
            requestHandler = new ClientRequestHandler(req, resp);
            logType = req.getParameter("logtype");
            hostId = req.getParameter("hostId");
            collectionConfigId = req.getParameter("collectionConfigId");
            mtCall = req.getParameter("mTCall");
            source = req.getParameter("source");
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        }

        abstract void execute() throws Exception;

        /**
         * Demo mode and guest users are rejected before any handler call, so execute runs only
         * after both checks and preUpdateAction pass. The response is written after the try block,
         * so it goes out once whether execute succeeds, throws a BaseStatusCode or throws anything
         * else.
         */
        public void getResult() throws IOException {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            try {
                if(CommonUtil.isDemo()) {
                    throw BaseStatusCode.getBaseStatusCode(1030014);
                } else if (ObjectFactory.getInstance().getUserAdapter().isGuest()) {
                    throw BaseStatusCode.getBaseStatusCode(1030015);
                } else {
                    JSONObject customInfo = new JSONObject();
                    // preUpdateAction receives only the log type, not the host or collection ids.
                    customInfo.put("logtype",logType);

                    DeviceCategory.SALESFORCE.getDeviceConfigHandler().preUpdateAction(customInfo);
                    execute();
                }
            } catch(BaseStatusCode bsc) {
                responseBuilder.setStatus(bsc);
            } catch(Exception e) {
                // Generic failures are logged with the mTCall value because the response itself
                // carries only the generic status.
                LOGGER.log(Level.SEVERE,"Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
    }
}
