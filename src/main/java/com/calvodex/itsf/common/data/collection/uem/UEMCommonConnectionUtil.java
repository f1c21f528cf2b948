/*
 * Wraps the UEM REST calls used for data collection. getResponse builds the URL with an optional
 * page parameter and sends a GET or POST carrying the token from the shared UEMCommonUtil's data
 * util. It turns HTTP statuses and network failures into BaseStatusCode errors. getPagedResponse
 * and persistPagedResponse call getResponse in a loop, raising the page number until the response
 * metadata shows the last page; the first collects every page into an array, the second hands each
 * page to a UEMPersistenceManager. A 401 naming an invalid token renews the token and calls
 * getResponse again.
 */
package com.calvodex.itsf.common.data.collection.uem;

import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.itsf.common.credential.uem.UEMCloudCredentialHandler;
import com.calvodex.itsf.common.credential.uem.UEMCredentialHelper;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFConnectionUtil;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEMCommonConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMCommonConnectionUtil.class.getName());

    /**
     * Source of both the base URL helpers and the data util that supplies the Authorization token;
     * it is set only by the constructor.
     */
    protected UEMCommonUtil commonUtil;

    public UEMCommonConnectionUtil(UEMCommonUtil commonUtil) {
        this.commonUtil = commonUtil;
    }

    /**
     * Delegates to the abstract data util, so any failure in the token lookup comes out as a plain
     * Exception; inside getResponse that ends in the generic catch as an unknown error.
     */
    public String getAuthToken() throws Exception {
        return commonUtil.getDataUtil().getAuthToken();
    }

    /**
     * requestParams is a flat list alternating names and values, and a page of -1 means no page
     * parameter. A request is sent only for "POST" or "GET", matched with exact case. Every
     * failure leaves this method as a BaseStatusCode.
     */
    public  JSONObject getResponse(String requestURL, List<String> requestParams, int page,String requestMethod,JSONObject payload) throws BaseStatusCode {
        try {
            // Works on a copy, so appending the page pair never changes the caller's list; a null
            // list becomes an empty one.
            requestParams = requestParams != null ? new ArrayList<>(requestParams) : new ArrayList<>();

            if (page != -1) {
                // Appends the pair as two entries, so page 3 adds "page" and then "3".
                requestParams.addAll(Arrays.asList("page", String.valueOf(page)));
            }

            CloseableHttpClient httpClient = ITSFConnectionUtil.getHttpClientWithProxy();

            CloseableHttpResponse response = null;

            if(requestMethod.equals("POST")){

                HttpPost httpPost = new HttpPost(addURIParams(requestURL, requestParams).toURI());
                httpPost.setHeader("Content-Type","application/json");
                httpPost.setHeader("Accept","*/*");
                httpPost.setHeader("Authorization", getAuthToken());
                // A body is attached only when a payload is given; a POST without one is sent with
                // no entity.
                if(!Objects.isNull(payload)){
                    httpPost.setEntity(new StringEntity(payload.toString()));
                }
                response = httpClient.execute(httpPost);
            }
            else if(requestMethod.equals("GET")){

                HttpGet httpGet = new HttpGet(addURIParams(requestURL, requestParams).toURI());
                httpGet.setHeader("Authorization",getAuthToken());
                response = httpClient.execute(httpGet);
            }

            // Reached when requestMethod matched neither branch, so no request was ever sent.
            if (response == null) {
                LOGGER.log(Level.WARNING, "UEM Sync failed due unreachable host");
                throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
            }

            // The body is read once as text here because every status branch below inspects the
            // same string.
            String responseString = EntityUtils.toString(response.getEntity());

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    try {
                        JSONObject responseJSON = new JSONObject(responseString);
                        // Even with a 200 status, the parsed body goes through the credential
                        // helper's error handling before it is returned.
                        UEMCredentialHelper.manageErrorResponses(responseJSON);
                        return responseJSON;
                    } catch (JSONException exception) {
                        // A 200 reply that is an HTML page instead of JSON is reported as an
                        // unavailable endpoint; any other unparsable body becomes a generic error.
                        if (responseString.startsWith("<!DOCTYPE html>")) {
                            throw BaseStatusCode.getBaseStatusCode(4097, "logcollection.http.endpoint_unavailable");
                        }
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                case 401:
                    // Matching is done on substrings of the raw body, so the error name may appear
                    // anywhere in it.
                    if (responseString.contains("INVALID_OAUTHTOKEN")) {
                        // Renew the expired token and retry with the parameters already built
                        UEMCloudCredentialHandler.getInstance(new CredentialType(LogFormats.UEM_CLOUD.getFormatName())).renewAuthToken();
                     // The retry's own result or exception becomes this call's outcome.
                     return getResponse(requestURL, requestParams, -1,requestMethod,payload);
                    }
                    else if (responseString.contains("INVALID_OAUTHSCOPE")) {
                        LOGGER.log(Level.WARNING, "UEM Sync failed due to invalid oauthscope", responseString);
                        throw BaseStatusCode.getBaseStatusCode(2000002, "logcollection.http.invalid_oauth_scope");
                    } else {
                        LOGGER.log(Level.WARNING, "UEM Sync failed due to unauthorized request", responseString);
                        throw BaseStatusCode.getBaseStatusCode(2000002);
                    }
                case 400:
                    LOGGER.log(Level.WARNING, "UEM Sync failed due to bad request", responseString);
                    throw BaseStatusCode.getBaseStatusCode(2000004, "logcollection.http.invalid_parameters");
                case 404:
                    LOGGER.log(Level.WARNING, "UEM Sync failed due to invalid endpoint", responseString);
                    throw BaseStatusCode.getBaseStatusCode(2000003, "logcollection.http.api_not_supported");
                case 405:
                    LOGGER.log(Level.WARNING, "UEM Sync failed due to bad method", responseString);
                    throw BaseStatusCode.getBaseStatusCode(2000004, "logcollection.http.endpoint_unavailable");
                case 429:
                    LOGGER.log(Level.WARNING, "UEM Sync failed due to many request", responseString);
                    throw BaseStatusCode.getBaseStatusCode(2000005);
                default:
                    LOGGER.log(Level.SEVERE, "UEM Sync failed ", response);
                    // For other statuses the body is handed to the credential helper first; if the
                    // body is not JSON, the JSONException reaches the generic catch below, which
                    // throws the same unknown-error status.
                    UEMCredentialHelper.manageErrorResponses(new JSONObject(responseString));
                    throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (SSLHandshakeException sslHandshakeException) {
            LOGGER.log(Level.WARNING, "UEM Sync failed due to SSL Exception : ", sslHandshakeException);
            throw BaseStatusCode.getBaseStatusCode(2000001);
        } catch (UnknownHostException | ConnectException unknownHostException) {
            LOGGER.log(Level.WARNING, "UEM Sync failed due unreachable host : ", unknownHostException);
            throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
        } catch (SocketTimeoutException socketTimeoutException) {
            LOGGER.log(Level.WARNING, "UEM Sync failed due to timeout : ", socketTimeoutException);
            throw BaseStatusCode.getBaseStatusCode(9733, "logcollection.http.socket_timeout");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "UEM Sync failed :  " + exception);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }
    }

    /**
     * Convenience form that always sends a GET with no body.
     */
    public  JSONObject getResponse(String requestURL, List<String> requestParams, int page)throws  BaseStatusCode {
        return getResponse(requestURL, requestParams, page , "GET",null);
    }

    /**
     * Each response object is stored whole in the returned array, in the order the pages were
     * requested.
     */
    public JSONArray getPagedResponse(String requestURL, List<String> requestParams, int currentPage) throws BaseStatusCode {

        JSONArray pagedResponse = new JSONArray();
        boolean continuePaging;

        try {
            do {
                // Post-increment: the first request uses currentPage itself, and the number then
                // rises by one on each pass.
                JSONObject response = getResponse(requestURL, requestParams, currentPage++);
                // A response carrying a response_code other than 200 ends the loop without being
                // added, so the pages collected so far are returned.
                if(response.has("response_code") && response.getInt("response_code") != 200) {
                    break;
                }
                JSONObject metaData = response.optJSONObject("metadata", null);
                if(metaData == null) {
                    metaData = response.optJSONObject("message_response", null);
                   // Without "metadata", paging comes from "message_response": for total 95 and
                   // limit 20, ceil(4.75) gives 5 pages, so page 3 continues and page 5 stops. If
                   // neither object is present, only one page is fetched.
                   continuePaging =  metaData == null ? false : Math.ceil((double) metaData.getInt("total") / metaData.getInt("limit")) > metaData.getInt("page");
                } else {
                    // For example, totalPages 4 with page 4 stops the loop.
                    continuePaging = metaData.getInt("totalPages") > metaData.getInt("page");
                }
                pagedResponse.put(response);
            } while (continuePaging);
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "UEM Sync failed while parsing :  " + jsonException);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }
        return pagedResponse;
    }

    /**
     * Unlike getPagedResponse, nothing is accumulated: each page goes to the persistence manager
     * as it arrives, and a response_code other than 200 fails the whole run instead of returning
     * early. With a null manager, every page is still fetched.
     */
    public void persistPagedResponse(String requestURL, List<String> requestParams, int currentPage, UEMPersistenceManager persistenceManager) throws BaseStatusCode {
        try {
            JSONObject response;
            do {
                response = getResponse(requestURL, requestParams, currentPage++);
                if(response.has("response_code") && response.getInt("response_code") != 200) {
                    throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
                }
                if(Objects.nonNull(persistenceManager)) {
                    persistenceManager.persistResponse(response);
                }
            } while (hasNextPage(response));
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "UEM Sync failed while parsing :  " + jsonException);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }
    }

    /**
     * Uses the same paging rule as the loop in getPagedResponse: "metadata" is used when present,
     * otherwise the "message_response" total divided by limit, and false when neither exists.
     */
    private boolean hasNextPage(JSONObject response) {
        JSONObject metaData = response.optJSONObject("metadata", null);
        if(metaData == null) {
            metaData = response.optJSONObject("message_response", null);
            return metaData == null ? false : Math.ceil((double) metaData.getInt("total") / metaData.getInt("limit")) > metaData.getInt("page");
        } else {
            return metaData.getInt("totalPages") > metaData.getInt("page");
        }
    }


    /**
     * Copies the flat name/value list into an array for HttpUtil.constructUrl, whose resulting
     * string is parsed into a URL.
     */
    private URL addURIParams(String requestURL, List<String> pairs) throws MalformedURLException, UnsupportedEncodingException {

        String[] requestParams = new String[pairs.size()];
        for (int i = 0; i < requestParams.length; i++) {
            requestParams[i] = pairs.get(i);
        }

        return new URL(HttpUtil.constructUrl(requestURL, requestParams));
    }
}
