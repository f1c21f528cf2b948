package com.calvodex.ela.server.distributed;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.server.enterprise.dc.DCManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds only static methods and the nested HttpParameter type, with no shared mutable fields; any
 * state between calls lives in the properties classes and the stored cookies it reads.
 */
public class DistributedSystemServletHandler {

    /**
     * GETs the managed server's excluded distributed servlet with process=2 and reads
     * SCHEDULE_RESPONSE. Every failure is caught here and nothing reaches the caller, so success
     * can only be seen as the IN_PROGRESS data collection status.
     */
    public static void triggerManagedServerSync(Long collectorID) {
        try {
            // HttpParameter keeps the short as an Object, so its toString renders it as
            // "process=2".
            HttpParameter processHeader = new HttpParameter("process", (short) 2);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);

            HTTPResponse httpResponse = managedServerGetRequest(collectorID, httpParameters);
            // A missing header means the managed server gave no verdict, which is handled the same
            // as an explicit failure.
            if (httpResponse.getHeader("SCHEDULE_RESPONSE") != null) {

                // A header that is not numeric makes Short.valueOf throw NumberFormatException,
                // which the generic catch below only logs.
                switch (Short.valueOf(httpResponse.getHeader("SCHEDULE_RESPONSE"))) {
                    case 1:
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server schedule successfully triggered for - collectorID {0}", collectorID);
                        DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, "Collector.Setting.Request.Trig");
                        break;
                    case 2:
                        // These ServletExceptions are caught by the generic catch in the same
                        // method, so a value of 2 or an unexpected value is only logged and the
                        // collection status is not changed.
                        throw new DistributedSystemException.ServletException("Managed server schedule creation failed for - collectorID " + collectorID);
                    default:
                        throw new DistributedSystemException.ServletException("Managed server schedule creation invalid case : " + httpResponse.getHeader("SCHEDULE_RESPONSE") + " for - collectorID " + collectorID);
                }
            } else {
                throw new DistributedSystemException.ServletException("No response for syncNow from - collectorID " + collectorID);
            }

        } catch (DistributedSystemException.UnknownManagedServerException | DistributedSystemException.ManagedServerNotReachableException e) {
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
            DistributedSystemUtil.log(e);
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }

    }

    /**
     * Same request and response pattern as triggerManagedServerSync, but with process=3. On
     * success it records STOPPED through DCManager instead of
     * DistributedSystemUtil.AdminServerUtil.
     */
    public static void stopManagedServerSync(Long collectorID) {
        try {
            HttpParameter processHeader = new HttpParameter("process", (short) 3);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);

            HTTPResponse httpResponse = managedServerGetRequest(collectorID, httpParameters);
            if (httpResponse.getHeader("SCHEDULE_RESPONSE") != null) {

                switch (Short.valueOf(httpResponse.getHeader("SCHEDULE_RESPONSE"))) {
                    case 1:
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server stopSync successfully triggered for - collectorID {0}", collectorID);
                        // The status key "Collector.Setting.Stopped" is stored along with STOPPED,
                        // so it can be shown as the reason.
                        DCManager.getInstance().updateDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.STOPPED, "Collector.Setting.Stopped");
                        break;
                    case 2:
                        throw new DistributedSystemException.ServletException("Managed server - stopSync failed for - collectorID " + collectorID);

                    default:
                        throw new DistributedSystemException.ServletException("Managed server stopSync invalid case : " + httpResponse.getHeader("SCHEDULE_RESPONSE") + " for - collectorID " + collectorID);
                }
            } else {
                throw new DistributedSystemException.ServletException("No response for removeSchedule from - collectorID " + collectorID);
            }
        } catch (DistributedSystemException.UnknownManagedServerException | DistributedSystemException.ManagedServerNotReachableException e) {
            DistributedSystemUtil.log(e);
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Sends process=4 plus syncToo, rendered as "syncToo=true" or "syncToo=false", and reads
     * RESET_RESPONSE. Success is only logged, with no status update; failures are logged, and
     * unreachable or unknown servers are marked down.
     */
    public static void resetManagedServerSync(Long collectorID, boolean syncToo) {
        try {
            HttpParameter processHeader = new HttpParameter("process", (short) 4);
            HttpParameter syncTooHeader = new HttpParameter("syncToo", syncToo);
            ArrayList<HttpParameter> httpParameters = new ArrayList<>();
            httpParameters.add(processHeader);
            httpParameters.add(syncTooHeader);

            HTTPResponse httpResponse = managedServerGetRequest(collectorID, httpParameters);
            if (httpResponse.getHeader("RESET_RESPONSE") != null) {

                switch (Short.valueOf(httpResponse.getHeader("RESET_RESPONSE"))) {
                    case 1:
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server RESET_SYNCED_STATE success for - collectorID {0}", collectorID);
                        break;
                    case 2:
                        throw new DistributedSystemException.ServletException("Managed server - RESET_SYNCED_STATE failed for - collectorID " + collectorID);

                    default:
                        throw new DistributedSystemException.ServletException("Managed server RESET_SYNCED_STATE invalid case : " + httpResponse.getHeader("RESET_RESPONSE") + " for - collectorID " + collectorID);
                }
            } else {
                throw new DistributedSystemException.ServletException("No response for RESET_SYNCED_STATE from - collectorID " + collectorID);
            }
        } catch (DistributedSystemException.UnknownManagedServerException | DistributedSystemException.ManagedServerNotReachableException e) {
            DistributedSystemUtil.log(e);
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * POSTs process=7 and returns status 0 only when RESET_RESPONSE is 1. Every other outcome
     * falls through to record FAILED with a comma-joined reason and returns status 1. For example,
     * an unreachable server gives
     * "Collector.Setting.Delete.Failed,Collector.Setting.Unable.Connect".
     */
    public static BaseStatusCode deleteManagedServer(Long collectorID) {
        String errorMessage = "Collector.Setting.Delete.Failed";
        try {
            // The three-argument overload passes a null servlet and addHSKey false to the public
            // overload, so no HANDSHAKE_KEY is added. The true flag lets the validity check update
            // collection status.
            HTTPResponse httpResponse = managedServerPostRequest(collectorID, DistributedSystemUtil.createSingleHttpParameterArrayList("process", Short.toString((short) 7)), true);
            if (httpResponse.getHeader("RESET_RESPONSE") != null) {

                // A header that is not numeric throws NumberFormatException, which ends up in the
                // generic catch and appends the Support.SIF key.
                switch (Short.parseShort(httpResponse.getHeader("RESET_RESPONSE"))) {
                    case 1:
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server RESET_SYNCED_STATE success for - collectorID {0}", collectorID);
                        // This is the only return of status 0; an early return skips the FAILED
                        // update after the try block.
                        return BaseStatusCode.getBaseStatusCode(0);
                    case 2:
                        throw new DistributedSystemException.ServletException("Managed server - RESET_SYNCED_STATE failed for - collectorID " + collectorID);
                    default:
                        throw new DistributedSystemException.ServletException("Managed server RESET_SYNCED_STATE invalid case : " + httpResponse.getHeader("RESET_RESPONSE") + " for - collectorID " + collectorID);
                }
            } else {
                throw new DistributedSystemException.ServletException("No response for DELETE from - collectorID " + collectorID);
            }
        } catch (DistributedSystemException.ManagedServerNotFoundException e) {
            DistributedSystemUtil.log(e);
            // Appends the display text key of status 60005 instead of a literal key.
            errorMessage = errorMessage + "," + BaseStatusCode.getBaseStatusCode(60005).getDisplayTextKey();
        } catch (DistributedSystemException.UnknownManagedServerException e) {
            DistributedSystemUtil.log(e);
            errorMessage = errorMessage + "," + BaseStatusCode.getBaseStatusCode(56578).getDisplayTextKey();
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
        } catch (DistributedSystemException.DistributedException e) {
            DistributedSystemUtil.log(e);
            errorMessage = errorMessage + "," + "Server.Not.Managed.Server";

        } catch (DistributedSystemException.ManagedServerNotReachableException e) {
            DistributedSystemUtil.log(e);
            errorMessage = errorMessage + "," + "Collector.Setting.Unable.Connect";
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);

        } catch (Exception e) {
            DistributedSystemUtil.log(e);
            errorMessage = errorMessage + "," + "Collector.Setting.Support.SIF";
        }
        // Reached by every failure path, so each failed delete leaves the collector in FAILED with
        // the reason assembled above.
        DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, errorMessage);
        return BaseStatusCode.getBaseStatusCode(1);
    }

    /**
     * POSTs process=8 and the username, with CSRF, to baseURL plus "/servlet/distributed". It
     * throws status 56590 when the managed server explicitly reports the name as invalid, and
     * otherwise returns the isAdminUser header.
     */
    public static boolean checkIfManagedServerUserRoleIsAdmin(Long collectorID, String username, String baseURL) throws DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.ServletException, DistributedSystemException.DistributedException, IOException, DistributedSystemException.UnknownManagedServerException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotReachableException, BaseStatusCode {

        StringBuilder requestURL = new StringBuilder(baseURL);
        List<NVPair> httpParameters = new ArrayList<>();
        httpParameters.add(new NVPair("process", String.valueOf(8)));
        httpParameters.add(new NVPair("username", username));
        requestURL.append("/servlet/distributed");
        // The two trailing flags are shouldUpdateCollectionStatus=true and retryOnce=true, so a
        // login-page response leads to one re-login and one repeat of the post.
        HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID, requestURL.toString(), httpParameters, new NVPair[]{}, true,true);
        String isValidUserName = httpResponse.getHeader("isValidUsername");
        // A missing isValidUsername header skips this check; only a header present with a value
        // other than "true" throws.
        if ((isValidUserName != null) && (!Boolean.parseBoolean(isValidUserName))) {
            throw BaseStatusCode.getBaseStatusCode(56590);
        }

        // Boolean.parseBoolean returns false for null or any text other than "true" (case
        // ignored), so a missing header counts as not admin.
        return Boolean.parseBoolean(httpResponse.getHeader("isAdminUser"));
    }

    /**
     * Builds the admin-server URL, using the default servlet when servlet is null, and posts an
     * empty form. When isHandShakeRequired is set, HANDSHAKE_KEY is added to the caller's list.
     * The response is returned without a status check.
     */
    public static HTTPResponse adminServerPostRequest(String servlet, ArrayList<DistributedSystemServletHandler.HttpParameter> additionalParameters, boolean isHandShakeRequired) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException {
        StringBuilder requestURL = new StringBuilder((servlet != null) ? AdminServerProperties.getAdminServerProperties().getServletURL(servlet) : AdminServerProperties.getAdminServerProperties().getServletURL());
        if (isHandShakeRequired) {
            additionalParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        }
        // With no parameters and no handshake key, the URL is sent with no query string.
        if (additionalParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(additionalParameters));
        }

        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
        NVPair[] headers = {nvpair1};
        return HTTPUtil.getInstance().Post(requestURL.toString(), new NVPair[]{}, headers);
    }

    /**
     * Builds the managed-server URL with the parameters as a query string, then sends it through
     * the core POST with no forwarded request, so the form carries only the stored elacsrf value.
     * addHSKey is unboxed here, so null throws NullPointerException.
     */
    public static HTTPResponse managedServerPostRequest(Long collectorID, String servletURL, ArrayList<HttpParameter> httpParameters, boolean shouldUpdateCollectionStatus, Boolean addHSKey) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        StringBuilder requestURL = new StringBuilder(ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL(servletURL));
        if(addHSKey) {
            httpParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        }
        if (httpParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(httpParameters));
        }
        return managedServerPostRequest(collectorID, requestURL.toString(), (HttpServletRequest) null, shouldUpdateCollectionStatus, false);
    }

    /**
     * Forwards an incoming servlet request. Its parameters become the form body, and the handshake
     * key goes on the query string; getNVPairArrOfForm drops any HANDSHAKE_KEY the incoming
     * request carried.
     */
    public static HTTPResponse postRequestToMS(Long collectorID, String servletURL, HttpServletRequest request, boolean shouldUpdateCollectionStatus) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        StringBuilder requestURL = new StringBuilder(ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL(servletURL));
        requestURL.append("?HANDSHAKE_KEY="+RestAPIKey.getKey());
        return managedServerPostRequest(collectorID, requestURL.toString(), request, shouldUpdateCollectionStatus, false);
    }

    /**
     * Passes a null servletURL and addHSKey false to the public overload; the ArrayList argument
     * selects that overload rather than the HttpServletRequest one.
     */
    private static HTTPResponse managedServerPostRequest(Long collectorID, ArrayList<HttpParameter> httpParameters, boolean shouldUpdateCollectionStatus) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        return managedServerPostRequest(collectorID, null, httpParameters, shouldUpdateCollectionStatus, false);
    }

    /**
     * Same as the five-argument core with retryOnce false.
     */
    @Deprecated
    private static HTTPResponse managedServerPostRequest(Long collectorID, String requestURL, HttpServletRequest request, boolean shouldUpdateCollectionStatus) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.DistributedException {
        return managedServerPostRequest(collectorID, requestURL, request, shouldUpdateCollectionStatus, false);
    }

    /**
     * Core POST to a managed server. The form is either the forwarded request parameters or the
     * stored elacsrf value. A missing or non-200 status becomes ServletException, a login-page
     * response triggers a login with stored credentials, and isValidManagedServer must accept the
     * response or DistributedException is thrown.
     */
    private static HTTPResponse managedServerPostRequest(Long collectorID, String requestURL, HttpServletRequest request, boolean shouldUpdateCollectionStatus, boolean retryOnce) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.DistributedException {
        ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
        NVPair nvpair2 = new NVPair("reqFrm", "fwaas");
        NVPair[] headers = {nvpair1, nvpair2};
        NVPair[] formArr = new NVPair[0];
        // HOSTNAME from the collector details is the key used to look up stored cookie values for
        // this managed server.
        String hostName = (String) AdminServerUtil.getInstance().getCollectorDetails(collectorID).get("HOSTNAME");
        if (request != null) {
            formArr = getNVPairArrOfForm(request, hostName);
        } else {
            // An empty cookie value leaves the form empty, so no elacsrf field is sent.
            String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(hostName, "elacsrf");
            if (!managedServerCSRF.equals("")) {
                formArr = new NVPair[]{new NVPair("elacsrf", managedServerCSRF)};
            }
        }

        HTTPResponse httpResponse = HTTPUtil.getInstance().Post(requestURL, formArr, headers);
        int responseStatusCode;
        try {
            // getStatusCode can throw before any status is known; the stream is closed before the
            // failure is turned into a ServletException.
            responseStatusCode = httpResponse.getStatusCode();
        } catch (IOException | ModuleException e) {
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            throw new DistributedSystemException.ServletException("HTTP call failed without response code, collectorID = " + collectorID);
        }
        if (responseStatusCode != HttpURLConnection.HTTP_OK) {
            throw new DistributedSystemException.ServletException("HTTP call failed with response code " + responseStatusCode + ", collectorID = " + collectorID);
        }

        // The managed server marks its login page with the isLoginPage header. This response's
        // stream is closed before logging in.
        if ((httpResponse.getHeader("isLoginPage") != null) && "true".equals(httpResponse.getHeader("isLoginPage"))) {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "managedServerPostRequest : Entered isLoginPage for collectorID = {0}", collectorID);
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            try {
                DistributedSystemUtil.AdminServerUtil.logOnToManagedServer(collectorID, msProperties.getUserName(), msProperties.getAccessKey(), msProperties.getBaseURL());
            } catch (IOException | ModuleException ex) {
                DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                throw new DistributedSystemException.ServletException("HTTP Login call failed without response code, collectorID = " + collectorID);
            } catch (BaseStatusCode baseStatusCode) {
                // Status 56579 and status 56577 from the login each become a ServletException with
                // their own message; any other status code only leads to a repeated post when
                // retryOnce is set.
                if (baseStatusCode.getOrgStatusCode() == 56579L) {
                    throw new DistributedSystemException.ServletException("Unable to login : Collector.Setting.Unable.Login, collectorID = " + collectorID);
                } else if (baseStatusCode.getOrgStatusCode() == 56577L) {
                    throw new DistributedSystemException.ServletException("HTTP Login call failed with a response code , collectorID = " + collectorID);
                } else {
                    if(retryOnce) {
                        managedServerPostRequest(collectorID, requestURL, request, shouldUpdateCollectionStatus, false);
                    }
                }
            }
        }
        // Runs for both the normal and the re-login paths; shouldUpdateCollectionStatus is passed
        // through so the check can update the collector's status.
        if (!DistributedSystemUtil.AdminServerUtil.isValidManagedServer(httpResponse, collectorID, shouldUpdateCollectionStatus)) {
            throw new DistributedSystemException.DistributedException("Server contacted is not a managed server");
        }
        return httpResponse;
    }

    /**
     * Turns a servlet request's parameter map into form pairs, one per value. HANDSHAKE_KEY is
     * removed, and for a POST carrying either security context attribute, the stored CSRF cookie
     * value is added under the request's CSRF parameter name. An empty map returns an array of
     * length one.
     */
    private static NVPair[] getNVPairArrOfForm(HttpServletRequest request, String hostName) {
        Map paramMap = request.getParameterMap();
        if (paramMap.size() == 0) {
            return new NVPair[1];
        }
        if (!hostName.equals(null)) {
            paramMap.remove("HANDSHAKE_KEY");
            if(request.getMethod().equals("POST") && hostName != null && ((request.getAttribute("ZSEC_API_CONTEXT_PATH") != null) || (request.getAttribute("ZSEC_CONTEXT_PATH") != null))) {
                String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(hostName, SecurityUtil.getCSRFCookieName(request));
                if (!managedServerCSRF.equals("")) {
                    paramMap.put(SecurityUtil.getCSRFParamName(request), new String[]{managedServerCSRF});
                }
            }
        }
        // Flattens multi-valued parameters. For example, a=["1","2"] and b=["x"] give pairs a=1,
        // a=2 and b=x, in the map's iteration order.
        Iterator paramItr = paramMap.entrySet().iterator();
        List formList = new ArrayList();
        while (paramItr.hasNext()) {
            Map.Entry entry = (Map.Entry) paramItr.next();
            String key = (String) entry.getKey();
            String[] values = (String[]) ((String[]) entry.getValue());
            for (int i = 0; i < values.length; i++) {
                formList.add(new NVPair(key, values[i]));
            }
        }
        DistributedSystemProperties.LOGGER.log(Level.FINER, "Final Form List -------> " + formList);
        NVPair[] formArr = (NVPair[]) ((NVPair[]) formList.toArray(new NVPair[formList.size()]));
        return formArr;
    }

    /**
     * Sends operation and the JSON request as query parameters by GET to the given servlet, then
     * parses the response body into a JSONObject. The JSON's text appears through
     * HttpParameter.toString as "request=" followed by the JSON.
     */
    public static JSONObject managedServerGetRequest(Long collectorID, String servletURL, String operation, JSONObject jsonObject) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        DistributedSystemServletHandler.HttpParameter processHeader = new DistributedSystemServletHandler.HttpParameter("operation", operation);
        ArrayList<DistributedSystemServletHandler.HttpParameter> parameters = new ArrayList<>();
        parameters.add(processHeader);
        DistributedSystemServletHandler.HttpParameter param1 = new DistributedSystemServletHandler.HttpParameter("request", jsonObject);
        parameters.add(param1);
        return DistributedSystemUtil.getJSONObjFromHttpResponse(DistributedSystemServletHandler.managedServerGetRequest(collectorID, servletURL, parameters));
    }

    /**
     * POSTs the operation, when it is non-null, and the JSON text as form fields with the CSRF
     * pair. retryOnce and shouldUpdateCollectionStatus are both false. requestJson must be
     * non-null because toString is called on it.
     */
    public static JSONObject managedServerPostRequest(Long cId, String servlet,String operation, JSONObject requestJson) throws Exception {
        HTTPResponse response = null;
        JSONObject retJson;
        try{
            String url = ManagedServerProperties.getManagedServerProperties(cId).getServletURL(servlet);
            NVPair nvpair1 = new NVPair("Pragma", "no-cache");
            NVPair nvpair2 = new NVPair("reqFrm", "fwaas");
            NVPair[] headers = {nvpair1, nvpair2};
            List<NVPair> httpParameters=new ArrayList<>();


            if(operation!=null)
            {
                httpParameters.add(new NVPair("operation",operation));
            }

            httpParameters.add(new NVPair("request",requestJson.toString()));
            // A login-page response is answered with a re-login but no repeat, because retryOnce
            // is false here.
            HTTPResponse httpResponse=managedServerPostRequestWithCSRF(cId,url,httpParameters,headers,false);
            retJson = DistributedSystemUtil.getJSONObjFromHttpResponse(httpResponse);
        } finally {
            DistributedSystemUtil.safeClose(response);
        }
        return retJson;

    }

    /**
     * Posts a raw byte body. On status 500 or a login-page response it logs in with the stored
     * credentials, requires a 200 status and no login page, and then, when retryOnce is set, posts
     * once more with retry off. Without retry, the returned response is the login response.
     */
    private static HTTPResponse managedServerPostRequest(Long cId, String url, byte[] data, boolean retryOnce) throws IllegalAccessError, Exception {
        HTTPResponse response = postRequest(cId, url, data);
        int responseCode = response.getStatusCode();
        if ((responseCode == 500) || "true".equals(response.getHeader("isLoginPage"))) {
            DistributedSystemUtil.safeClose(response);
            ManagedServerProperties msProp = ManagedServerProperties.getManagedServerProperties(cId);
            // The first response is closed before the login response replaces it, so only one
            // response is open at a time.
            response = HTTPUtil.getInstance().login(msProp.getBaseURL(), msProp.getUserName(), msProp.getAccessKey());
            try {
                responseCode = response.getStatusCode();
            } catch (IOException | ModuleException e) {
                DistributedSystemUtil.safeClose(response);
                throw new EnterpriseException("HTTP Login call failed without response code");
            }
            if (responseCode != 200) {
                throw new EnterpriseException("HTTP Login call failed with response code " + responseCode);
            }
            if ("true".equals(response.getHeader("isLoginPage"))) {
                throw new EnterpriseException("Unable to login : Collector.Setting.Unable.Login");
            }
            if(retryOnce) {
                response = managedServerPostRequest(cId, url, data, false);
            }
        }
        return response;
    }

    /**
     * Posts the JSON as a UTF-8 body to an admin-server servlet, with operation and HANDSHAKE_KEY
     * in the URL. Any exception is printed and an empty JSONObject is returned, so callers cannot
     * tell a failure from an empty reply.
     */
    public static JSONObject adminServerPostRequest(String servlet,String operation, JSONObject requestJson){
        JSONObject retJson = new JSONObject();
        HTTPResponse response = null;
        try{
            String url = AdminServerProperties.getAdminServerProperties().getServletURL(servlet);
            url=operation!=null?(url + "?operation="+operation):(url);
            url=url+"&"+"HANDSHAKE_KEY"+"="+RestAPIKey.getKey();
            // A null collector ID is passed because the target is the admin server, not a managed
            // server.
            response = postRequest(null, url, requestJson.toString().getBytes(StandardCharsets.UTF_8));
            retJson = DistributedSystemUtil.getJSONObjFromHttpResponse(response);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            DistributedSystemUtil.safeClose(response);
        }
        return retJson;
    }

    /**
     * Streams a byte body with Content-Type text/plain UTF-8 and the URL as Referer. Post must be
     * given the stream before the body is written, and the try-with-resources close ends the body
     * before the caller reads the response.
     */
    static HTTPResponse postRequest(Long cId, String url, byte[] data) throws IllegalAccessError, Exception {
        try ( HttpOutputStream hos = new HttpOutputStream()) {
            NVPair nvpair1 = new NVPair("Pragma", "no-cache");
            NVPair nvpair2 = new NVPair("Content-Type", "text/plain; charset=UTF-8");
            NVPair nvpair3 = new NVPair("Referer", url);
            NVPair nvpair4 = new NVPair("reqFrm", "fwaas");
            NVPair[] headers = {nvpair1, nvpair2, nvpair3, nvpair4};
            HTTPResponse response = HTTPUtil.getInstance().Post(cId, url, hos, headers);
            hos.write(data);
            hos.flush();
            return response;
        }
    }

    /**
     * Asks the admin server, through its default servlet with the handshake key, to reset the
     * session for this server's startID using process=5. The outcome is only logged. A missing
     * RESET_RESPONSE header makes parseShort throw NumberFormatException to the caller.
     */
    public static void resetSession() throws EnterpriseException, IOException, ModuleException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException {
        ArrayList<HttpParameter> servletParam = new ArrayList<>();
        Long startID = DistributedSystemProperties.getInstance().getStartID();

        servletParam.add(new HttpParameter("process", Short.valueOf((short) 5)));
        servletParam.add(new HttpParameter("startID", startID));

        // A null servlet selects the admin server's default servlet URL.
        HTTPResponse httpResponse = adminServerGetRequest(null, servletParam, true);
        short resetResponse = Short.parseShort(httpResponse.getHeader("RESET_RESPONSE"));

        if (resetResponse == 1) {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Successfully reseted the session in Admin server");

        } else {
            DistributedSystemProperties.LOGGER.log(Level.WARNING, "Reset Failed");
        }
    }

    /**
     * Adds process=6 to the caller's list and GETs the excluded distributed servlet without a
     * handshake key. The raw response is returned with no status or header check.
     */
    static HTTPResponse registerWithAdminServer(ArrayList<HttpParameter> registerParams) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException {
        registerParams.add(new HttpParameter("process", Short.valueOf((short) 6)));

        HTTPResponse httpResponse = adminServerGetRequest("/servlet/excluded/distributed", registerParams, false);
        return httpResponse;
    }

    /**
     * Fetches the component details from the managed server mapped to the given start ID and returns the "response" JSON object.
     */
    public static JSONObject getComponentDetailsFromManagedServer(String requestId , String startID) throws Exception {

        // The start ID string is validated and converted first; the collector it maps to decides
        // which managed server is contacted.
        Long startIDL = DistributedSystemUtil.AdminServerUtil.validateStartID(startID);
        Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDL);

        List<NVPair> httpParameters = new ArrayList<>();
        httpParameters.add(new NVPair("requestId",requestId));
        String url = ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL("/getComponentDetailsFromAS");
        // retryOnce false means a login-page response is answered with a re-login but not
        // repeated, and the collection status is not updated.
        HTTPResponse resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID ,url , httpParameters,new NVPair[]{},false);
        // The whole body is read as text and parsed; getJSONObject throws JSONException when the
        // reply has no "response" object.
        JSONObject result = new JSONObject(RestAPIUtil.getString(resp.getInputStream()));
        return result.getJSONObject("response");
    }

    /**
     * A query-parameter pair. toString writes key=value using the value's own toString, so a
     * JSONObject value becomes its JSON text.
     */
    public static class HttpParameter {

        private String key;
        private Object value;

        public HttpParameter(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Sends with the handshake key to the excluded distributed servlet through the three-argument
     * headers overload.
     */
    static HTTPResponse adminServerGetRequest(ArrayList<DistributedSystemServletHandler.HttpParameter> additionalParameters,NVPair[] headers) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException {
        return adminServerGetRequest(additionalParameters,headers,true);
    }

    /**
     * Adds HANDSHAKE_KEY when required, builds the URL from the servlet or the default servlet,
     * and GETs with a null collector ID, an empty form and the caller's headers.
     */
    static HTTPResponse adminServerGetRequest(String servlet,ArrayList<HttpParameter> additionalParameters,NVPair[] headers,boolean isHandShakeRequired) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException{
        if(isHandShakeRequired) {
            additionalParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        }
        StringBuilder requestURL = new StringBuilder((servlet != null) ? AdminServerProperties.getAdminServerProperties().getServletURL(servlet) : AdminServerProperties.getAdminServerProperties().getServletURL());
        if (additionalParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(additionalParameters));
        }
        DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemServletHandler.adminserverGetRequest() : Initiated Get request to AS : URL : {0}", requestURL.toString());
        return HTTPUtil.getInstance().Get(null, requestURL.toString(), new NVPair[]{}, headers);
    }

    public static HTTPResponse adminServerGetRequest(String servlet,ArrayList<HttpParameter> additionalParameters,boolean isHandShakeRequired) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException {
        StringBuilder requestURL=new StringBuilder((servlet != null) ? AdminServerProperties.getAdminServerProperties().getServletURL(servlet) : AdminServerProperties.getAdminServerProperties().getServletURL());
        if(isHandShakeRequired){
            additionalParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        }
        if (additionalParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(additionalParameters));
        }
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
        NVPair[] headers = {nvpair1};
        return adminServerGetRequest(servlet, additionalParameters,headers,isHandShakeRequired);
    }

    /**
     * Fixes the servlet path to the excluded distributed servlet.
     */
    static HTTPResponse adminServerGetRequest(ArrayList<HttpParameter> additionalParameters,NVPair[] headers,boolean isHandShakeRequired) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException {
        return adminServerGetRequest("/servlet/excluded/distributed", additionalParameters, headers,isHandShakeRequired);
    }

    /**
     * Always appends HANDSHAKE_KEY to the caller's list, so the query string is never empty. It
     * then GETs through the private overload with no forwarded request.
     */
    public static HTTPResponse managedServerGetRequest(Long collectorID, String servletURL, ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        StringBuilder requestURL = new StringBuilder(ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL(servletURL));
        httpParameters.add(new HttpParameter("HANDSHAKE_KEY", RestAPIKey.getKey()));
        if (httpParameters.size() > 0) {
            requestURL.append("?").append(DistributedSystemUtil.formHttpParameters(httpParameters));
        }
        return managedServerGetRequest(collectorID, requestURL.toString(), (HttpServletRequest) null);
    }

    /**
     * Defaults to the managed server's excluded distributed servlet, which is what the
     * process-code operations above call.
     */
    private static HTTPResponse managedServerGetRequest(Long collectorID, ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.DistributedException {
        return managedServerGetRequest(collectorID, "/servlet/excluded/distributed", httpParameters);
    }

    /**
     * GET counterpart of the core POST. It requires HTTP 200 and isValidManagedServer, always with
     * status update enabled, but has no login-page handling.
     */
    private static HTTPResponse managedServerGetRequest(Long collectorID, String requestURL, HttpServletRequest request) throws DistributedSystemException.ServletException, IOException, ModuleException, EnterpriseException, DistributedSystemException.ManagedServerNotFoundException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.DistributedException {
        NVPair nvPair1 = new NVPair("Pragma", "no-cache");
        NVPair nvPair2 = new NVPair("reqFrm", "fwaas");
        NVPair[] headers = {nvPair1, nvPair2};
        NVPair[] formArr = new NVPair[0];
        if (request != null) {
            formArr = getNVPairArrOfForm(request, null);
        }
        HTTPResponse httpResponse = HTTPUtil.getInstance().Get(collectorID, requestURL, formArr, headers);
        int responseStatusCode;
        try {
            responseStatusCode = httpResponse.getStatusCode();
        } catch (IOException | ModuleException e) {
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            throw new DistributedSystemException.ServletException("HTTP call failed without response code, collectorID = " + collectorID);
        }
        if (responseStatusCode != HttpURLConnection.HTTP_OK) {
            throw new DistributedSystemException.ServletException("HTTP call failed with response code " + responseStatusCode + ", collectorID = " + collectorID);
        }
        if (!DistributedSystemUtil.AdminServerUtil.isValidManagedServer(httpResponse, collectorID, true)) {
            throw new DistributedSystemException.DistributedException("Server contacted is not a managed server");
        }
        return httpResponse;
    }

    /**
     * With a null parameter list, the form sent contains only the elacsrf pair.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(Long collectorID, String servletURL, NVPair[] headers, boolean retryOnce) throws BaseStatusCode {
        return managedServerPostRequestWithCSRF(collectorID, servletURL, null, headers, retryOnce);
    }

    /**
     * Uses the managed server's default servlet URL from its properties.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(Long collectorID, List<NVPair> parameterList, NVPair[] headers, boolean retryOnce) throws DistributedSystemException.ManagedServerNotFoundException, BaseStatusCode {
        ManagedServerProperties managedServerProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
        return managedServerPostRequestWithCSRF(collectorID, managedServerProperties.getServletURL(), parameterList, headers, retryOnce);
    }

    /**
     * Defaults shouldUpdateCollectionStatus to false.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(Long collectorID, String servletURL, List<NVPair> parameterList, NVPair[] headers, boolean retryOnce) throws BaseStatusCode {
        return managedServerPostRequestWithCSRF(collectorID, servletURL, parameterList, headers,false, retryOnce);
    }

    /**
     * Takes servletURL first and resolves it as a path through the managed server's properties;
     * the other overloads expect a full URL.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(String servletURL, Long collectorID, List<NVPair> parameterList, NVPair[] headers, boolean retryOnce) throws BaseStatusCode, DistributedSystemException.ManagedServerNotFoundException {
        return managedServerPostRequestWithCSRF(collectorID, ManagedServerProperties.getManagedServerProperties(collectorID).getServletURL(servletURL), parameterList, headers,false, retryOnce);
    }

    /**
     * POSTs with the stored elacsrf value added to the caller's list as a form field, even when
     * that value is empty. A login-page response triggers reLogin and an optional single repeat,
     * and isValidManagedServer must accept the final response. Any exception marks the server down
     * and records MS_CONNECTION_FAILURE.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(Long collectorID, String servletURL, List<NVPair> parameterList, NVPair[] headers, boolean shouldUpdateCollectionStatus, boolean retryOnce) throws BaseStatusCode {
        HTTPResponse httpResponse = null;
        try {
            // A null URL falls back to the default servlet URL of the collector's managed server.
            if (servletURL == null) {
                ManagedServerProperties managedServerProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
                servletURL = managedServerProperties.getServletURL();
            }
            String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(ManagedServerProperties.getManagedServerProperties(collectorID).getHostName(), "elacsrf");
            NVPair nvPair1 = new NVPair("elacsrf", managedServerCSRF);
            NVPair[] formArr;
            if (parameterList != null) {
                parameterList.add(nvPair1);
                formArr = parameterList.toArray(new NVPair[parameterList.size()]);
            } else {
                formArr = new NVPair[]{nvPair1};
            }
            httpResponse = HTTPUtil.getInstance().Post(collectorID, servletURL, formArr, headers);

            if ((httpResponse.getHeader("isLoginPage") != null) && "true".equals(httpResponse.getHeader("isLoginPage"))) {
                // redirected to the sign in page, log in again
                httpResponse = reLogin(httpResponse, collectorID);
                // The status checked is that of the login response returned by reLogin, not of the
                // original post.
                if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    throw new DistributedSystemException.ServletException("HTTP call failed with response code " + httpResponse.getStatusCode() + ", collectorID = " + collectorID);
                }
                if(retryOnce) {
                    // The repeat passes retryOnce false, so at most two posts are made per call.
                    httpResponse = managedServerPostRequestWithCSRF(collectorID, servletURL, parameterList, headers, shouldUpdateCollectionStatus, false );
                }
            }
            if (!DistributedSystemUtil.AdminServerUtil.isValidManagedServer(httpResponse, collectorID, shouldUpdateCollectionStatus)) {
                throw new DistributedSystemException.DistributedException("Server contacted is not a managed server");
            }
        } catch (Exception e) {
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
            DistributedSystemProperties.LOGGER.log(java.util.logging.Level.WARNING, " Unable to contact collector {0} using URL: {1}", new Object[]{collectorID, servletURL});

            DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE, "Collector.Setting.Unable.Connect");
            // Only a "Connection refused" message becomes status 60001 for the caller; other
            // failures return whatever response was last assigned, which may be null.
            if (e.getMessage().contains("Connection refused")) {
                throw BaseStatusCode.getBaseStatusCode(60001);
            }
        }
        return httpResponse;
    }

    /**
     * Starts a POST whose body the caller writes into os after this returns. The CSRF value is
     * sent in an X-ZCSRF-TOKEN header as "elacsrf=" plus the value. There is no status, login or
     * validity check, and any exception is logged and null returned.
     */
    public static HTTPResponse managedServerPostRequestWithCSRF(Long collectorID, String servletURL, HttpOutputStream os) {
        HTTPResponse httpResponse = null;
        try {
            NVPair nvPair1 = new NVPair("Pragma", "no-cache");
            NVPair nvPair2 = new NVPair("reqFrm", "fwaas");
            String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(ManagedServerProperties.getManagedServerProperties(collectorID).getHostName(), "elacsrf");
            NVPair nvPair3 = new NVPair("X-ZCSRF-TOKEN", "elacsrf=" + managedServerCSRF);
            NVPair[] headers = {nvPair1, nvPair2, nvPair3};
            httpResponse = HTTPUtil.getInstance().Post(collectorID, servletURL, os, headers);
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
        return httpResponse;
    }

    /**
     * Posts a multipart body through PostFile with the elacsrf value as a header. It handles a
     * login page with reLogin and an optional single repeat, and checks validity with status
     * update enabled. Exceptions are only logged, so the result may be null or an unchecked
     * response.
     */
    public static HTTPResponse managedServerPostFileRequestWithCSRF(Long collectorID, String servletURL, byte[] form_data, boolean retryOnce) {
        HTTPResponse httpResponse = null;
        try {
            NVPair nvPair1 = new NVPair("Content-type", "multipart/form-data;");
            NVPair nvPair2 = new NVPair("Cache-Control", "no-cache");
            NVPair nvPair3 = new NVPair("Referer", servletURL);
            NVPair nvPair4 = new NVPair("reqFrm", "fwaas");
            String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(ManagedServerProperties.getManagedServerProperties(collectorID).getHostName(), "elacsrf");
            NVPair nvPair5 = new NVPair("elacsrf", managedServerCSRF);
            NVPair[] headers = {nvPair1, nvPair2, nvPair3, nvPair4, nvPair5};
            httpResponse = HTTPUtil.getInstance().PostFile(servletURL, form_data, headers);
            if ((httpResponse.getHeader("isLoginPage") != null) && "true".equals(httpResponse.getHeader("isLoginPage"))) {
                // redirected to the sign in page, log in again
                httpResponse = reLogin(httpResponse, collectorID);
                if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    throw new DistributedSystemException.ServletException("HTTP call failed with response code " + httpResponse.getStatusCode() + ", collectorID = " + collectorID);
                }
                if(retryOnce) {
                    httpResponse = managedServerPostFileRequestWithCSRF(collectorID, servletURL, form_data, false);
                }
            }
            if (!DistributedSystemUtil.AdminServerUtil.isValidManagedServer(httpResponse, collectorID, true)) {
                throw new DistributedSystemException.DistributedException("Server contacted is not a managed server");
            }
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
        return httpResponse;

    }

    /**
     * Closes the given response, logs in with the stored base URL, username and access key, and
     * returns the login response when it is 200 and not a login page. Every failure, including its
     * own checks, is rethrown as one generic ServletException, so callers cannot tell the causes
     * apart.
     */
    public static HTTPResponse reLogin(HTTPResponse httpResponse,Long collectorID) throws DistributedSystemException.ServletException {
        try {
            ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "reLogin() : Entered isLoginPage for collectorID = {0}", collectorID);
            DistributedSystemUtil.safeClose(httpResponse.getInputStream());
            httpResponse = HTTPUtil.getInstance().login(msProperties.getBaseURL(), msProperties.getUserName(), msProperties.getAccessKey());
            int responseStatusCode;
            try {
                responseStatusCode = httpResponse.getStatusCode();
            } catch (IOException | ModuleException e) {
                DistributedSystemUtil.safeClose(httpResponse.getInputStream());
                throw new DistributedSystemException.ServletException("HTTP Login call failed without response code, collectorID = " + collectorID);
            }
            if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                throw new DistributedSystemException.ServletException("HTTP Login call failed with response code " + responseStatusCode + ", collectorID = " + collectorID);
            }
            // A login page served again after logging in means the credentials were refused.
            if ("true".equals(httpResponse.getHeader("isLoginPage"))) {
                throw new DistributedSystemException.ServletException("Unable to login : Collector.Setting.Unable.Login, collectorID = " + collectorID);
            } else {
                return httpResponse;
            }
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
            throw new DistributedSystemException.ServletException("HTTP Login call failed without response code, collectorID = " + collectorID);
        }


    }
}
