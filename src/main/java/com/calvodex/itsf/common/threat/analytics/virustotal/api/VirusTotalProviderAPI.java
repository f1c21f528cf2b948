/*
 * Issues authenticated GET requests to the VirusTotal v3 API and turns responses into JSON or
 * status codes. The two-argument getVirusTotalResponseData is the one method that performs HTTP:
 * it picks a token, sets the x-apikey header and maps HTTP statuses to distinct BaseStatusCode
 * values. getObjectInfoData and getRelationshipData build URIs from the indicator type's base URL
 * and call it through the stored-token overload. testConnection validates a candidate token
 * against the users endpoint before it is saved.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.api;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.IndicatorTypeVsRelationshipsVsTabs;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;
import com.calvodex.itsf.common.util.ITSFConnectionUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VirusTotalProviderAPI {

    public static final Logger LOGGER = Logger.getLogger(VirusTotalProviderAPI.class.getName());

    /**
     * An explicit token wins over the stored one; with neither, 1112001 is raised. The URI is
     * parsed first, so a malformed URI gives 1112006 even with no token.
     */
    public static JSONObject getVirusTotalResponseData(String uri, String authToken) throws BaseStatusCode {

        try {
            CloseableHttpClient httpClient = ITSFConnectionUtil.getHttpClientWithProxy();
            HttpGet httpGet = new HttpGet(new URI(uri));
            authToken = (authToken != null) ? authToken : ThreatFactory.getVirusTotalConfigHandler().getAuthToken();
            if(authToken == null){
                throw BaseStatusCode.getBaseStatusCode(1112001);
            }
            httpGet.setHeader("x-apikey", authToken);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response == null) {
                LOGGER.log(Level.SEVERE, "Unable to fetch response from VirusTotal");
                throw BaseStatusCode.getBaseStatusCode(1112008);
            }
            LOGGER.log(Level.INFO, "VirusTotalAPI Status Code: {0}", response.getStatusLine().getStatusCode());
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    // Only a 200 body is parsed into JSON; invalid JSON throws an unchecked
                    // JSONException that this method does not catch.
                    return new JSONObject(EntityUtils.toString(response.getEntity()));
                case HttpStatus.SC_UNAUTHORIZED:
                    // A suspended API key is reported with the error code "UserNotActiveError"
                    JSONObject error = new JSONObject(EntityUtils.toString(response.getEntity()));
                    if (error.optJSONObject("error").optString("code").equalsIgnoreCase("UserNotActiveError")) {
                        throw BaseStatusCode.getBaseStatusCode(1112007);
                    }
                    // Any other 401 error code is treated as an invalid key.
                    throw BaseStatusCode.getBaseStatusCode(1112003);
                case HttpStatus.SC_NOT_FOUND:
                    throw BaseStatusCode.getBaseStatusCode(1112004);
                case HttpStatus.SC_BAD_REQUEST:
                    // A 400 without a content type is reported like a missing response (1112008);
                    // other 400s become 1112006.
                    if (response.getEntity().getContentType() == null) {
                        LOGGER.log(Level.SEVERE, "Unable to fetch response from VirusTotal");
                        throw BaseStatusCode.getBaseStatusCode(1112008);
                    }
                    LOGGER.log(Level.SEVERE, "An unknown error has occurred while fetching data from VirusTotal. Response: {0}", response);
                    throw BaseStatusCode.getBaseStatusCode(1112006);
                // 429 is HTTP Too Many Requests, meaning the API quota or rate limit was hit.
                case 429:
                    throw BaseStatusCode.getBaseStatusCode(1112005);
                default:
                    LOGGER.log(Level.SEVERE, "An unknown status code has been thrown from VirusTotal");
                    throw BaseStatusCode.getBaseStatusCode(1112006);
            }
        } catch (IOException ioException) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching data from VirusTotal. Info: ", ioException);
            throw BaseStatusCode.getBaseStatusCode(1112008);
        } catch (URISyntaxException uriSyntaxException) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching data from VirusTotal. Info: ", uriSyntaxException);
            throw BaseStatusCode.getBaseStatusCode(1112006);
        }
    }

    /**
     * Uses the token stored in the VirusTotal configuration.
     */
    public static JSONObject getVirusTotalResponseData(String uri) throws BaseStatusCode{
        return getVirusTotalResponseData(uri, null);
    }

    /**
     * With relationships requested, the type's comma-separated relationship list is added as a
     * query, giving base URL + indicator + "?relationships=" + list.
     */
    public static JSONObject getObjectInfoData(String indicator, IndicatorTypeVsRelationshipsVsTabs indicatorType, boolean isRelationshipDataNeeded) throws BaseStatusCode {
        if (isRelationshipDataNeeded) {
            return getVirusTotalResponseData(indicatorType.getUrl() + indicator + "?relationships=" + indicatorType.getRelationships());
        } else {
            return getVirusTotalResponseData(indicatorType.getUrl() + indicator);
        }
    }

    public static JSONObject getRelationshipData(String indicator, IndicatorTypeVsRelationshipsVsTabs indicatorType, String relationship, int limit, String cursor) throws BaseStatusCode {
        // Requests one page of a single relationship: indicator "x", relationship "r", limit 10
        // and cursor "c" give "x/r?limit=10&cursor=c"; a null or empty cursor requests the first
        // page.
        String uriAdditional = indicator + "/" + relationship + "?limit=" + limit;
        if(cursor != null && !cursor.isEmpty()){
            uriAdditional += "&cursor=" + cursor;
        }
        return getVirusTotalResponseData(indicatorType.getUrl() + uriAdditional);
    }

    /**
     * The candidate token is passed explicitly, so it is tested instead of the stored one, and it
     * also forms the user id in the path.
     */
    public static JSONObject testConnection(String accessToken) throws BaseStatusCode {
        String hostUri = "https://www.virustotal.com/api/v3/users/" + accessToken;
        String endPoint = "https://www.virustotal.com/api/v3/users/";
        // Only the masked token is logged and returned; the raw token stays in the request.
        String maskedAccessToken = ITSFThreatUtil.getMaskedAccessToken(accessToken);
        LOGGER.log(Level.INFO, "testVirusTotalConnection: host URL: {0}{1}", new Object[]{endPoint, maskedAccessToken});

        JSONObject testContent = getVirusTotalResponseData(hostUri, accessToken);

        JSONObject returnObject = new JSONObject();

        JSONObject data = testContent.optJSONObject("data");
        JSONObject attributes = data.optJSONObject("attributes");

        // Any status other than "active" is rejected with the same code as a suspended key.
        boolean statusActive = attributes.optString("status").equals("active");

        if (statusActive) {
            returnObject.put("USER_SINCE", attributes.optString("user_since"));
            returnObject.put("USER_EMAIL", attributes.optString("email"));
            returnObject.put("USER_ID", data.optString("id"));
            returnObject.put("ACCESS_KEY", maskedAccessToken);
            return returnObject;
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112007);
        }
    }
}
