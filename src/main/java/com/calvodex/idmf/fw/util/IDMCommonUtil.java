package com.calvodex.idmf.fw.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.user.IDMUser;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common helpers of the identity framework: the current user and their date settings, request
 * URIs and parameters, and values put into PowerShell scripts.
 */
public class IDMCommonUtil {

    /** Configuration key of the Base64 PKCS#8 key that opens the state of external OAuth redirects. */
    private static final String OAUTH_REDIRECTION_PRIVATE_KEY = "OAUTH_REDIRECTION_PRIVATE_KEY";

    private IDMCommonUtil() {
    }

    /** The user id of the signed-in user of the current thread; null when no one is signed in. */
    public static Long getCurrentUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    /** The signed-in user; null when no one is signed in or they are not an identity-manager user. */
    public static IDMUser getCurrentUser() {
        return IDMUser.getUser(getCurrentUserId());
    }

    /** The signed-in user's time zone id. */
    public static String getCurrentTimeZone() {
        return PersonalizeUtil.getDateTimeFormat(getCurrentUserId()).getString("TIME_ZONE_STRING");
    }

    /** The signed-in user's date-time pattern, e.g. yyyy-MM-dd HH:mm:ss. */
    public static String getCurrentDateTimeFormat() {
        return PersonalizeUtil.getDateTimeFormat(getCurrentUserId()).getString("TIME_FORMAT");
    }

    /** The pattern dates are shown in to the signed-in user; the personal date-time format. */
    public static String getCurrentDateFormat() {
        return getCurrentDateTimeFormat();
    }

    /** The time in the signed-in user's format and time zone. */
    public static String convertDateToTimeZone(Long millis) {
        return TimeUtil.getMillisAsDateString(millis, getCurrentDateTimeFormat(), getCurrentTimeZone());
    }

    /** The URI of the request below the web application's context path. */
    public static String getRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (uri != null && contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri;
    }

    /** The URI without path parameters, doubled slashes, "." and ".." segments; null for null. */
    public static String getNormalizedURI(String uri) {
        return SecurityUtil.getNormalizedURI(uri);
    }

    /** The request parameters, name to (first) value. */
    public static JSONObject convertRequestToJSON(HttpServletRequest request) {
        return JSONUtil.convertRequestToJSON(request);
    }

    /** True when an error of the array concerns the whole request rather than one attribute. */
    public static boolean isBaseErrorObjectSet(JSONArray errorsArray) {
        return APFCommonUtil.isBaseErrorObjectSet(errorsArray);
    }

    /** The private key of the external OAuth redirects, from the configuration; null when none is set. */
    public static String getOAuthRedirectionPrivateKey() {
        return ObjectFactory.getProperty(OAUTH_REDIRECTION_PRIVATE_KEY);
    }

    /**
     * A PowerShell expression that yields the value: the UTF-8 bytes travel Base64-encoded, so no
     * quote or operator in the value can break out of the script.
     */
    public static String encodePSParam(String value) {
        return "([System.Text.Encoding]::Utf8.GetString([System.Convert]::FromBase64String(\""
                + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "\")))";
    }
}
