/*
 * Interprets JSON replies from UEM servers, both on-premise and cloud. hasRequiredPermission
 * decides whether a permission reply grants the needed access, and manageErrorResponses turns
 * error fields in any reply into a thrown BaseStatusCode. The handlers call manageErrorResponses
 * on each parsed body first and, for permission replies, hasRequiredPermission after it.
 */
package com.calvodex.itsf.common.credential.uem;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Helps in UEM (on-premise & cloud) Integration
 */
public class UEMCredentialHelper {

    /**
     * Reads message_response.users.read and .write as string arrays and requires both read
     * permissions plus the write permission, ignoring any extras; read [PatchMgmt_Read] with write
     * [PatchMgmt_Write] gives false because VulnerabilityMgmt_Read is absent. A reply lacking
     * message_response, users, read or write throws NullPointerException, which the calling
     * handlers report as status 65535.
     */
    public static boolean hasRequiredPermission(JSONObject responseObject) {
        List<String> requiredReadPermissions = Arrays.asList("VulnerabilityMgmt_Read", "PatchMgmt_Read");
        List<String> requiredWritePermissions = Collections.singletonList("PatchMgmt_Write");
        JSONObject userPermissions = responseObject.optJSONObject("message_response").optJSONObject("users");

        // Sets let containsAll ignore order and repeated entries.
        Set<String> readPermissionList = new HashSet<>();
        for (Object permission : userPermissions.optJSONArray("read")) {
            readPermissionList.add((String) permission);
        }

        Set<String> writePermissionList = new HashSet<>();
        for (Object permission : userPermissions.optJSONArray("write")) {
            writePermissionList.add((String) permission);
        }

        return readPermissionList.containsAll(requiredReadPermissions) && writePermissionList.containsAll(requiredWritePermissions);

    }

    /**
     * Checks error_code or errorCode first, then error, then response_code; the first match throws
     * status 4097, or 3001 for a response_code of 204, and later checks are skipped. A body with
     * none of these returns normally, and an absent response_code counts as 200, so only an
     * explicit 204 throws.
     */
    public static void manageErrorResponses(JSONObject responseObject) throws BaseStatusCode {
        if (responseObject.has("error_code") || responseObject.has("errorCode")) {
            // error_code wins when both spellings are present.
            String errorCode = responseObject.has("error_code") ? responseObject.getString("error_code") : responseObject.getString("errorCode");
            String errorMessage;
            switch (errorCode) {
                case "10002":
                case "IAM0001":
                    errorMessage = "logcollection.http.expired_token";
                    break;
                case "10022":
                case "IAM0004":
                case "1013":
                    errorMessage = "logcollection.http.api_not_supported";
                    break;
                case "1010":
                case "IAM0002":
                    errorMessage = "logcollection.http.unauthorized";
                    break;
                case "1012":
                    errorMessage = "logcollection.http.resource_not_managed";
                    break;
                case "1011":
                    errorMessage = "logcollection.http.license_expired";
                    break;
                default:
                    // Unknown codes pass on the server's own text, error_description or else
                    // errorMsg; if neither exists, getString throws JSONException, which the
                    // calling handlers report as 65535.
                    errorMessage = responseObject.has("error_description") ? responseObject.getString("error_description") : responseObject.getString("errorMsg");
                    break;
            }
            throw BaseStatusCode.getBaseStatusCode(4097, errorMessage);
        } else if (responseObject.has("error")) {
            String errorMessage;
            switch (responseObject.getString("error")) {
                case "invalid_code":
                    errorMessage = "logcollection.http.invalid_code";
                    break;
                case "invalid_client":
                    errorMessage = "logcollection.http.invalid_client";
                    break;
                case "invalid_client_secret":
                    errorMessage = "logcollection.http.invalid_client_secret";
                    break;
                default:
                    // Unrecognized OAuth error strings become the message unchanged.
                    errorMessage = responseObject.getString("error");
                    break;
            }
            throw BaseStatusCode.getBaseStatusCode(4097, errorMessage);
        } else if (responseObject.optInt("response_code", 200) == 204) {
            throw BaseStatusCode.getBaseStatusCode(3001);
        }
    }
}
