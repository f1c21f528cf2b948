package com.calvodex.itsf.common.logcollection.httplogcollector.meapplication;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.logcollection.httplogcollector.AsyncRequestHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MEAsyncRequestHandler extends AsyncRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(MEAsyncRequestHandler.class.getName());
    private static final Map<String, MELogCollector> CLASS_OBJECT_MAP = new HashMap<>();
    private static final WhitelistedReflectionHandler REFLECTION_HANDLER = new WhitelistedReflectionHandler();

    public MEAsyncRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public void handleRequest() {
        context.setTimeout(0);
        try {
            String operation = request.getParameter(MEConstants.PARAMS.MTCALL);
            JSONObject responseObject = new JSONObject();
            if (operation == null) {
                sendJSONResponse(responseObject, response);
                return;
            }

            JSONObject requestParams = getRequestBodyAsJson(request);
            try {
                switch (operation) {
                    case MEConstants.OPERATION.INTEGRATE:
                        integrateCheck(requestParams, responseObject).integrate(requestParams, responseObject);
                        break;
                    case MEConstants.OPERATION.PROCESS:
                        processOrDisintegrateCheck(requestParams, responseObject).process(requestParams, responseObject);
                        break;
                    case MEConstants.OPERATION.DISINTEGRATE:
                        processOrDisintegrateCheck(requestParams, responseObject).disintegrate(requestParams, responseObject);
                        break;
                    default:
                        LOGGER.log(Level.INFO, "Unsupported {0} : {1}", new Object[]{MEConstants.PARAMS.MTCALL, operation});
                        throw BaseStatusCode.getBaseStatusCode(1002);
                }
            } catch (Exception exception) {
                handleException(exception, responseObject);
            }
            sendJSONResponse(responseObject, response);
        } catch (IOException exception) {
            LOGGER.log(Level.SEVERE, "IOException occurred during parsing request body", exception);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred during processing request", exception);
        }
    }

    /**
     * Handles the exception
     *
     * @param exception      the exception to handle
     * @param responseObject the json response to be sent back
     * @throws JSONException when the {@code JSONObject} fields are invalid.
     */
    private void handleException(Exception exception, JSONObject responseObject) throws JSONException {
        if (exception instanceof BaseStatusCode) {
            BaseStatusCode baseStatusCode = (BaseStatusCode) exception;
            switch ((int) baseStatusCode.getOrgStatusCode()) {
                case 0:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.SUCCESS);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.SUCCESS);
                    break;
                case 1002:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.NOT_FOUND);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.NOT_FOUND);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, MEConstants.RESPONSE_MESSAGE.NOT_FOUND);
                    break;
                case 2000:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.BAD_REQUEST);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.BAD_REQUEST);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, MEConstants.RESPONSE_MESSAGE.DUPLICATE_ENTRY);
                    break;
                case 7431:
                case 7433:
                case 9002:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, MEConstants.RESPONSE_MESSAGE.INTERNAL_SERVER_ERROR);
                    break;
                case 7427:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.BAD_REQUEST);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.BAD_REQUEST);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, baseStatusCode.getDisplayText());
                    break;
                case 7425:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.ACCEPTED);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.ACCEPTED);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, MEConstants.RESPONSE_MESSAGE.RECEIVED);
                    break;
                case 1003002:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, 1003002);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.SUCCESS);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, baseStatusCode.getDisplayText());
                    break;
                default:
                    responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR);
                    responseObject.put(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR);
                    responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, baseStatusCode.resolveDisplayText(Locale.getDefault()).getDisplayText());
            }
        } else {
            LOGGER.log(Level.SEVERE, "Exception occurred during process", exception);
            responseObject.put(MEConstants.RESPONSE_FIELD.STATUS, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR);
            responseObject.put(MEConstants.RESPONSE_FIELD.MESSAGE, MEConstants.RESPONSE_MESSAGE.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if the request parameters are valid for the integrate operation
     *
     * @param requestParams  the json request parameters given for integration
     * @param responseObject the json response to be sent back
     * @return {@code MELogCollector} object which can be used for integration
     * operations
     * @throws BaseStatusCode             when a parameter is missing or the product is unsupported
     * @throws DataAccessException        DB related exceptions
     * @throws ClassNotFoundException     when class cannot be found
     * @throws IllegalAccessException     when {@link MELogCollector} restricts access to the
     *                                    class constructor
     * @throws InstantiationException     when the {@link MELogCollector} cannot be
     *                                    instantiated
     * @throws JSONException              when the {@code JSONObject} fields are invalid
     * @throws InvocationTargetException  when the constructor throws
     * @throws NoSuchMethodException      when no suitable constructor exists
     */
    protected MELogCollector integrateCheck(JSONObject requestParams, JSONObject responseObject) throws
            BaseStatusCode, DataAccessException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, JSONException,
            InvocationTargetException, NoSuchMethodException {

        String productName = requestParams.optString(MEConstants.PARAMS.PRODUCT_NAME, null);
        String deviceName = requestParams.optString(MEConstants.PARAMS.DEVICE_NAME, null);
        if (StringUtil.isNullOrEmpty(productName)) {
            LOGGER.log(Level.INFO, "Missing parameter: {0}", new Object[]{MEConstants.PARAMS.PRODUCT_NAME});
            throw BaseStatusCode.getBaseStatusCode(7427, MEConstants.RESPONSE_MESSAGE.PRODUCT_NAME_EMPTY);
        }
        if (StringUtil.isNullOrEmpty(deviceName)) {
            LOGGER.log(Level.INFO, "Missing parameter: {0}", new Object[]{MEConstants.PARAMS.DEVICE_NAME});
            throw BaseStatusCode.getBaseStatusCode(7427, MEConstants.RESPONSE_MESSAGE.DEVICE_NAME_EMPTY);
        }

        String impClass = MELogCollectorUtil.getClassForProduct(productName);
        if (StringUtil.isNullOrEmpty(impClass)) {
            LOGGER.log(Level.INFO, "Unsupported {0} : {1}", new Object[]{MEConstants.PARAMS.PRODUCT_NAME, productName});
            throw BaseStatusCode.getBaseStatusCode(1002);
        }
        if (!CLASS_OBJECT_MAP.containsKey(impClass)) {
            MELogCollector httpLogProcessor = createHttpLogProcessorInstance(impClass);
            CLASS_OBJECT_MAP.put(impClass, httpLogProcessor);
        }
        return CLASS_OBJECT_MAP.get(impClass);
    }

    /**
     * Checks if the request parameters are valid for the process or disintegrate operation
     *
     * @param requestParams  the json request parameters containing the application key
     * @param responseObject the json response to be sent back
     * @return {@code MELogCollector} object associated with the application key
     * @throws BaseStatusCode             when the application key is missing, invalid or disabled
     * @throws DataAccessException        DB related exceptions
     * @throws ClassNotFoundException     when class cannot be found
     * @throws IllegalAccessException     when {@link MELogCollector} restricts access to the
     *                                    class constructor
     * @throws InstantiationException     when the {@link MELogCollector} cannot be
     *                                    instantiated
     * @throws JSONException              when the {@code JSONObject} fields are invalid
     * @throws InvocationTargetException  when the constructor throws
     * @throws NoSuchMethodException      when no suitable constructor exists
     */
    protected MELogCollector processOrDisintegrateCheck(JSONObject requestParams, JSONObject responseObject) throws BaseStatusCode,
            DataAccessException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, JSONException, InvocationTargetException,
            NoSuchMethodException {

        String applicationKey = requestParams.optString(MEConstants.PARAMS.APPLICATION_KEY, null);
        if (StringUtil.isNullOrEmpty(applicationKey)) {
            LOGGER.log(Level.INFO, "Missing parameter: {0}", new Object[]{MEConstants.PARAMS.APPLICATION_KEY});
            throw BaseStatusCode.getBaseStatusCode(7427, MEConstants.RESPONSE_MESSAGE.APPLICATION_KEY_EMPTY);
        }
        if (!MELogCollectorUtil.isApplicationEnabled(applicationKey)) {
            LOGGER.log(Level.INFO, "Application associated with applicationKey disabled");
            throw BaseStatusCode.getBaseStatusCode(1003002, MEConstants.RESPONSE_MESSAGE.APPLICATION_DISABLED);
        }
        String impClass = MELogCollectorUtil.getClassForApplicationKey(applicationKey);
        if (impClass == null) {
            LOGGER.log(Level.INFO, "Invalid parameter {0} : {1}", new Object[]{MEConstants.PARAMS.APPLICATION_KEY, applicationKey});
            throw BaseStatusCode.getBaseStatusCode(7427, MEConstants.RESPONSE_MESSAGE.INVALID_APPLICATION_KEY);
        }
        if (!CLASS_OBJECT_MAP.containsKey(impClass)) {
            MELogCollector httpLogProcessor = createHttpLogProcessorInstance(impClass);
            CLASS_OBJECT_MAP.put(impClass, httpLogProcessor);
        }
        return CLASS_OBJECT_MAP.get(impClass);
    }

    /**
     * Creates a Http log processor of type {@code MELogCollector} associated with
     * the class {@code implementationClass}
     *
     * @param implementationClass name of the implementing class
     * @return a new instance of the implementing class
     * @throws ClassNotFoundException    when class cannot be found
     * @throws InstantiationException    when the class cannot be instantiated
     * @throws IllegalAccessException    when the class constructor is not accessible
     * @throws InvocationTargetException when the constructor throws
     * @throws NoSuchMethodException     when no suitable constructor exists
     */
    protected MELogCollector createHttpLogProcessorInstance(String implementationClass) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        REFLECTION_HANDLER.forName(implementationClass, MELogCollector.class.getName(), MELogCollector.class.getName());
        return (MELogCollector) REFLECTION_HANDLER.newInstance();
    }

    /**
     * Reads the body of a POST request as JSON and adds the requesting host's name.
     *
     * @param request the http request
     * @return the parsed body, empty for non-POST requests
     * @throws IOException   when the body cannot be read
     * @throws JSONException when the body is not valid JSON
     */
    public static JSONObject getRequestBodyAsJson(HttpServletRequest request) throws IOException,
            JSONException {
        JSONObject requestObject = new JSONObject();
        if (request.getMethod().equalsIgnoreCase("POST")) {
            StringBuilder jb = new StringBuilder();
            String line;
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            if (jb.length() > 0) {
                requestObject = new JSONObject(jb.toString());
            }
            requestObject.put(MEConstants.PARAMS.DEVICE_NAME, getHostName(request));
        }
        return requestObject;
    }

    /**
     * Gets the host name from the {@code request}
     *
     * @param request the http request
     * @return the client host name, or its IP when it cannot be resolved
     */
    private static String getHostName(HttpServletRequest request) {
        String clientIp = request.getRemoteAddr();
        try {
            if (request.getHeader("X-FORWARDED-FOR") != null) {
                String proxiedClientIp = request.getHeader("X-FORWARDED-FOR").split(",")[0];
                if (InetAddressHandler.isInetAddress(proxiedClientIp)) {
                    clientIp = proxiedClientIp;
                }
            }
            return InetAddressHandler.getNameFromFQDN(InetAddress.getByName(clientIp).getHostName());
        } catch (UnknownHostException e) {
            return clientIp;
        }
    }

    /**
     * Writes the json to the response, using its response code as the http status.
     *
     * @param json     the json to send
     * @param response the http response
     */
    public static void sendJSONResponse(JSONObject json, HttpServletResponse response) throws IOException,
            JSONException {
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter writer = response.getWriter()) {
            response.setStatus(json.optInt(MEConstants.RESPONSE_FIELD.RESPONSE_CODE, MEConstants.RESPONSE_CODE.INTERNAL_SERVER_ERROR));
            json.remove(MEConstants.RESPONSE_FIELD.RESPONSE_CODE);
            response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
            writer.print(json.toString(4));
            writer.flush();
        }
    }

    /**
     * Removes the given class name entry from the map.
     *
     * @param className - class name to be removed.
     */
    protected static void removeClassObjectFromMap(String className) {
        CLASS_OBJECT_MAP.remove(className);
    }
}
