/*
 * Provides the shared SCIM behaviour for implementations of IDMSCIMInterface: it builds and sends
 * SCIM HTTP requests from a JSON config, checks that the endpoint answers with JSON, maps failing
 * responses to error keys and picks the core schema URN by version. verifySCIMApiDetails sends the
 * request through IDMSCIMUtils, and on a negative result calls getSCIMApiErrorMessage in throwing
 * mode, so a bad URL or key ends as an exception rather than false. The license and SAML methods
 * return fixed defaults that subclasses may override.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import com.calvodex.ads.fw.common.util.HttpUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;

public abstract class IDMAbstractBaseSCIMImpl implements IDMSCIMInterface {

    private static final Logger LOGGER = Logger.getLogger(IDMAbstractBaseSCIMImpl.class.getName());

    @Override
    public boolean verifySCIMApiDetails(JSONObject scimDetails) throws Exception {
        Boolean isValidSCIMApi = false;
        try {
            HttpUtil.HttpResult httpResult = IDMSCIMUtils.processHttpRequest(scimDetails);
            // Valid means a success status plus a JSON or SCIM-JSON content type; a 200 answer
            // with text/html fails here and is then reported as INVALID_SCIM_API_URL.
            isValidSCIMApi = httpResult.isSuccess() && (httpResult.isContentTypeJSON() || httpResult.getContentType().contains("application/scim+json"));
            if (!isValidSCIMApi) {
                // Called only for its exception; when neither the URL rule nor the key rule
                // matches, it returns null and this method returns false.
                getSCIMApiErrorMessage(httpResult, true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in verifySCIMApiDetails:: " + e.getMessage(), e);
            // Every failure, including the INVALID_SCIM_API_* exceptions thrown just above, is
            // replaced by this generic key, and the cause is only logged.
            throw new Exception("idmf.iamapps.scim.error.text");
        }
        return isValidSCIMApi;
    }

    @Override
    public HttpUtil.HttpResult processSCIMHttpRequest(JSONObject scimDetails, String method, JSONObject requestEntity) throws Exception {
        String apiUrl = scimDetails.optString("SCIM_API_URL", null);
        String apiKey = scimDetails.optString("SCIM_API_KEY", null);
        String requestEndPoint = scimDetails.optString("REQUEST_END_POINT", "Users");
        Long startIndexParam = scimDetails.optLong("START_INDEX_PARAM", 0L);
        String requestId = scimDetails.optString("REQUEST_ID");
        // getLong throws when AUTH_METHOD_TYPE is absent, so every config passed here must carry
        // it.
        Long authMethodType = scimDetails.getLong("AUTH_METHOD_TYPE");
        // No separator is added between the base URL and the endpoint, so the base must end with
        // its own slash: a base ending in "/v2/", endpoint "Users" and id "42" give
        // ".../v2/Users/42", while an empty id adds nothing.
        apiUrl = apiUrl + requestEndPoint + ("".equals(requestId) ? "" : "/" + requestId);
        if (method == new HttpGet().getMethod()) {
            if (scimDetails.has("FILTER_USER_NAME")) {
                String userNameValue = scimDetails.getString("FILTER_USER_NAME");
                // Escape backslashes and quotes so the value stays inside the filter's string literal
                String filterQueryValue = "userName eq \"" + userNameValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                // The whole expression is URL-encoded so its spaces and quotes survive as a single
                // query parameter value.
                filterQueryValue = URLEncoder.encode(filterQueryValue, StandardCharsets.UTF_8.toString());
                apiUrl = apiUrl + (userNameValue != null ? "?filter=" + filterQueryValue : "");
            } else {
                // A user-name filter takes precedence over paging, and a start index of 0, the
                // default, adds no query at all.
                apiUrl = apiUrl + (startIndexParam != 0 ? "?startIndex=" + startIndexParam : "");
            }
        }
        JSONObject headerProperties = new JSONObject();
        headerProperties.put("Content-Type", ContentType.APPLICATION_JSON.toString());
        headerProperties.put("Accept", ContentType.APPLICATION_JSON.toString());
        // Only the bearer type adds an Authorization header; any other type sends just the two
        // content headers.
        if (authMethodType == IDMSCIMConstants.BEARER_AUTH_TYPE) {
            headerProperties.put("Authorization", "Bearer " + apiKey);
        }
        return HttpUtil.processHttpRequest(apiUrl, method, headerProperties, requestEntity);
    }

    @Override
    public String getSCIMApiErrorMessage(HttpUtil.HttpResult httpResult, boolean throwable) throws Exception {
        String scimApiErrorMsg = null;
        int statusCode = httpResult.getStatus();
        // A status in the invalid-host set, or an HTML page on a success status, is taken to mean
        // the URL points at the wrong place.
        if (IDMSCIMHandler.HTTP_INVALID_HOST_STATUS_CODES.contains(statusCode) || (httpResult.isSuccess() && httpResult.isContentTypeHTML())) {
            scimApiErrorMsg = "INVALID_SCIM_API_URL";
        }
        // Checked after the URL rule, so a status that is in both sets ends up reported as a bad
        // key.
        if (IDMSCIMHandler.HTTP_INVALID_AUTH_STATUS_CODES.contains(statusCode)) {
            scimApiErrorMsg = "INVALID_SCIM_API_KEY";
        }
        // With throwable false the caller receives the key, or null when no rule matched.
        if (scimApiErrorMsg != null && throwable) {
            LOGGER.log(Level.SEVERE, "Error while checking SCIM API Url/Key verification status using REST Calls ");
            throw new Exception(scimApiErrorMsg);
        }
        return scimApiErrorMsg;
    }

    @Override
    public String[] getSCIMSchemas(String scimVersion) {
        String[] schemas = null;
        try {
            // Any version other than V1 and V11, null included, gets the SCIM 2.0 User schema.
            String schema = "urn:ietf:params:scim:schemas:core:2.0:User";
            if ("V1".equals(scimVersion)) {
                schema = "urn:scim:schemas:core:1.0";
            } else if ("V11".equals(scimVersion)) {
                schema = "urn:scim:schemas:core:1.1";
            }
            schemas = new String[] {schema};
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting SCIM Schemas object :: " + e.getMessage(), e);
        }
        return schemas;
    }

    @Override
    public boolean isSAMLRequiredForSCIMConfig() {
        return false;
    }

    @Override
    public long getConsumedLicenseCount(Long appConfigId) {
        // -1 stands for "no count known"; IDMSCIMAppModuleImpl compares MAX_LICENSE_COUNT against
        // this value.
        return -1;
    }

    @Override
    public boolean hasMaxLicenseCountField() {
        return false;
    }

}
