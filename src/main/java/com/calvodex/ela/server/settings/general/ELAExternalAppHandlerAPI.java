/*
 * Registers an external application that forwards logs over syslog. It checks the application
 * type, then can validate or report an enabled listener port, then adds the sender as a device and
 * attaches the application's log format. Each failure is thrown as a BaseStatusCode with a fixed
 * code and caught in one place, where it becomes the response status.
 * getEnabledSyslogPortAndProtocol supplies the port and protocol that the client should send to,
 * and the handler adds the host.
 */
package com.calvodex.ela.server.settings.general;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAExternalAppHandlerAPI {
    private static final Logger LOGGER = Logger.getLogger(ELAExternalAppHandlerAPI.class.getName());
    private static ELAExternalAppHandlerAPI instance = null;

    private ELAExternalAppHandlerAPI() {}

    /**
     * Returns the stored instance once it exists; the class keeps no per-request state, so one
     * instance serves all requests.
     */
    public static ELAExternalAppHandlerAPI getInstance(){
        if(instance==null){
            synchronized (ELAExternalAppHandlerAPI.class){
                instance = new ELAExternalAppHandlerAPI();
            }
        }
        return instance;
    }

    /**
     * Scans the listener ports in the order returned and gives the first one whose STATUS is 0 as
     * PORT plus protocol, for example {"PORT":514,"protocol":"UDP"}. It returns null when no port
     * matches or when any exception occurs, and logs the exception.
     */
    public JSONObject getEnabledSyslogPortAndProtocol() throws ServletException, IOException {
        try {
            JSONObject forwarderSettings = null;
            JSONArray sysLogPorts = ManageSyslogListenerPort.getAllPorts();
            for (int i = 0; i < sysLogPorts.length(); i++) {
                JSONObject portDetails = sysLogPorts.getJSONObject(i);
                if (portDetails.getLong("STATUS") == 0) {
                    forwarderSettings = new JSONObject();
                    // The key spellings, upper-case PORT and lower-case protocol, match the
                    // request parameters that addMeApplication reads for port validation.
                    forwarderSettings.put("PORT", portDetails.getInt("PORT"));
                    forwarderSettings.put("protocol", portDetails.getString("PROTOCOL"));
                    return forwarderSettings;
                }
            }
            return forwarderSettings;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting forwarder settings", e);
            return null;
        }
    }

    public void addMeApplication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String appType = request.getParameter("APP_NAME");
        ResponseBuilder responseBuilder=new ResponseBuilder();
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);

        try {
            // Only applications whose log format is an extended syslog application get past this
            // check; any other type gets status 1000103 and nothing is added.
            if(!LogFormats.getFormat(appType).isExtendedSyslogApplication()){
                throw BaseStatusCode.getBaseStatusCode(1000103);
            }

            String validatePort = request.getParameter("VALIDATE_PORT");

            // Validation runs only when VALIDATE_PORT parses as true, in any letter case; a
            // missing value or any other text skips it.
            if (Boolean.parseBoolean(validatePort)) {
                int port = Integer.parseInt(request.getParameter("PORT"));
                String protocol = request.getParameter("protocol");

                // A port and protocol pair that is not an enabled listener stops registration with
                // status 1000100.
                if (!ManageSyslogListenerPort.isEnabledPort(protocol, port)) {
                    throw BaseStatusCode.getBaseStatusCode(1000100);
                }

            }

            String getSysPort = request.getParameter("GET_SYSLOG_PORT");

            // The port details become the response body, and registration still continues, so one
            // request can both report the port and add the device.
            if (Boolean.parseBoolean(getSysPort)) {
                JSONObject forwarderSettings = getEnabledSyslogPortAndProtocol();

                // Null covers both the case of no enabled port and a lookup error, and both are
                // reported as status 1000101.
                if (forwarderSettings == null) {
                    throw BaseStatusCode.getBaseStatusCode(1000101);
                }

                forwarderSettings.put("HOST", ServerDetailsBean.getInstance().getCustomisedServerName());
                responseBuilder.setResponse(forwarderSettings);

            }



            JSONObject deviceInfo=new JSONObject();
            // Source id 8 and the DEVICE_NAME parameter are passed to DeviceUtil, which builds the
            // device details.
            deviceInfo.put("DEVICE_SOURCE_ID",8);
            deviceInfo.put("DEVICE_NAME", request.getParameter("DEVICE_NAME"));
            JSONArray deviceDetails=DeviceUtil.loadDeviceDetailsFromJSON(deviceInfo);
            // Syslog is switched on in the first detail entry before the details are attached as
            // LOGSOURCE_INFO, and the request JSON carries IS_LOG_FORWARD.
            deviceDetails.getJSONObject(0).put("ENABLE_SYSLOG",true);
            deviceInfo.put("LOGSOURCE_INFO",deviceDetails);
            deviceInfo.put("REQUESTJSON",new JSONObject().put("IS_LOG_FORWARD",true));
            // A separate builder collects the device API's result, so its keys can be checked
            // without touching the response sent to the client.
            ResponseBuilder deviceAPIResponseBuilder=new ResponseBuilder();
            DeviceAPIClientAdapter.addNewDevices(deviceInfo,deviceAPIResponseBuilder, DeviceCategory.EXTENDED_APPL_SYSLOG, TechnicianUtil.getDefaultAdminUserID());
            // A false result still counts as success when the device builder holds
            // ALREADY_CONFIGURED_WINDOWS or DUPLICATE_DEVICE, so adding a sender that already
            // exists is not reported as an error; any other false result gives status 1000102.
            boolean status = DeviceAPIClientAdapter.addNewFormatConfig(deviceInfo,deviceAPIResponseBuilder,DeviceCategory.EXTENDED_APPL_SYSLOG,appType,TechnicianUtil.getDefaultAdminUserID());
            // if format config fails
            if(!status && !deviceAPIResponseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") && !deviceAPIResponseBuilder.hasKey("DUPLICATE_DEVICE")){
                throw BaseStatusCode.getBaseStatusCode(1000102);
            }

            // Status 0 is set only after every step above has passed.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }

        // Written outside the try block, so both success and any caught status code reach the
        // client; other exceptions propagate, and no response is written here.
        clientRequestHandler.writeResponse(responseBuilder.getResponse());
    }

    public void addMeApplicationByAuthCheck(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Delegates unchanged, adding no checks of its own.
        this.addMeApplication(request,response);
    }
}
