/*
 * Sends a threat-analytics request to a remote service as a URL-encoded form POST and returns the
 * reply as a JSON object, or throws a BaseStatusCode for any kind of failure. The one static
 * method builds three form fields from the caller's parameters and license id and posts them
 * through an authorized connection helper. It then checks the reply in a fixed order: transport
 * failure, then an empty or unparsable body, then the service's own status fields. A reply is
 * returned only when its STATUS_CODE is "0" and its STATUS_MSG is "SUCCESS", or when it carries
 * neither key.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.api;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.util.JSONUtil;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class L3CThreatAnalyticsProviderAPI {
    public static final Logger LOGGER = Logger.getLogger(L3CThreatAnalyticsResponseParser.class.getName());

    public static JSONObject getL3CThreatAnalyticsData(JSONObject parameters, String licenseId) throws IOException, BaseStatusCode {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // OPERATION is read with optString, so a missing key sends an empty string; the whole
        // parameters object is also sent as text under PARAMETERS.
        nameValuePairs.add(new BasicNameValuePair("OPERATION", parameters.optString("OPERATION")));
        nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));
        nameValuePairs.add(new BasicNameValuePair("PARAMETERS", parameters.toString()));
        HttpPost httpPost = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri());
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
        String content = httpResult.getContent();
        // A body that is not valid JSON becomes an empty object, so on an HTTP success it ends at
        // the empty-body check below and not in a parse error.
        JSONObject threatAnalysisData = JSONUtil.isJSONValid(content) ? new JSONObject(content) : new JSONObject();
        try {
            // A failed HTTP reply whose body carries STATUS_CODE skips this branch, so the service
            // code is mapped by the switch below instead of the generic HTTP error.
            if (!httpResult.isSuccess() && !threatAnalysisData.has("STATUS_CODE")) {
                LOGGER.log(Level.INFO, "Popup data call status: {0}", new Object[]{httpResult});
                int status = httpResult.getStatus();
                // HTTP 429: too many requests
                if (status == 429) {
                    throw BaseStatusCode.getBaseStatusCode(1111018);
                }
                else {
                    throw BaseStatusCode.getBaseStatusCode(1111002);
                }
            }
            // Reached on an HTTP success with a missing or invalid body, since the failed-HTTP
            // case without a service code has already thrown.
            if (threatAnalysisData.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(1111019);
            }
            // Both keys default to the success values, so a body without them passes; a non-string
            // value makes getString throw a JSONException, which the catch below maps to 1111003.
            String statusCode = threatAnalysisData.has("STATUS_CODE") ? threatAnalysisData.getString("STATUS_CODE") : "0";
            String statusMessage = threatAnalysisData.has("STATUS_MSG") ? threatAnalysisData.getString("STATUS_MSG") : "SUCCESS";
            // A reply fails if either field differs from the success value, ignoring case; for
            // example {"STATUS_CODE":"0","STATUS_MSG":"FAILED"} enters the switch, matches no case
            // and falls to the default.
            if (!"0".equalsIgnoreCase(statusCode) || !"SUCCESS".equalsIgnoreCase(statusMessage)) {
                switch (statusCode) {
                    case "TA112":
                        throw BaseStatusCode.getBaseStatusCode(1110002);
                    case "TA107":
                        throw BaseStatusCode.getBaseStatusCode(1110003);
                    case "TA106":
                        throw BaseStatusCode.getBaseStatusCode(1110004);
                    case "TA108":
                        throw BaseStatusCode.getBaseStatusCode(1110005);
                    case "TA109":
                        throw BaseStatusCode.getBaseStatusCode(1110006);
                    case "LC108":
                        throw BaseStatusCode.getBaseStatusCode(1111007);
                    case "TA104":
                        throw BaseStatusCode.getBaseStatusCode(1111008);
                    case "TA113":
                        throw BaseStatusCode.getBaseStatusCode(1111009);
                    case "TA114":
                        throw BaseStatusCode.getBaseStatusCode(1111010);
                    case "TA115":
                        throw BaseStatusCode.getBaseStatusCode(1111011);
                    case "TA116":
                        throw BaseStatusCode.getBaseStatusCode(1111012);
                    case "TA117":
                        throw BaseStatusCode.getBaseStatusCode(1111013);
                    case "TA118":
                        throw BaseStatusCode.getBaseStatusCode(1111014);
                    case "TA119":
                        throw BaseStatusCode.getBaseStatusCode(1111015);
                    case "TA120":
                        throw BaseStatusCode.getBaseStatusCode(1111017);
                    default:
                        throw BaseStatusCode.getBaseStatusCode(1111006);
                }
            }
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "Exception while processing threatAnalysisData content from L3C ");
            throw BaseStatusCode.getBaseStatusCode(1111003);
        }
        return threatAnalysisData;
    }
}
