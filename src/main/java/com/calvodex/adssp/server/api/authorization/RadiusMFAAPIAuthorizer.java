/*
 * Authorizes RADIUS MFA REST calls by checking an HMAC-SHA256 signature sent in the Authorization
 * header, and turns failure codes into the result properties returned to the caller. isAuthorized
 * reads "app:hash" after "Basic ", resolves the app and its secret key through RadiusMFAHandler,
 * rebuilds the signed text from the Date header, the POST method and the matched API path, and
 * compares the Base64 form of the computed HMAC with the sent hash. The license check runs only
 * after the signature matches, so LICENSE_INSUFFICIENT, which getErrorProperties turns into an MFA
 * bypass, is raised only for correctly signed requests.
 */
package com.calvodex.adssp.server.api.authorization;

import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class RadiusMFAAPIAuthorizer implements RestAPIAuthorization, RestAPIErrorHandler
{
    private static Logger logger = Logger.getLogger(RadiusMFAAPIAuthorizer.class.getName());
    /**
     * Path suffixes that may be signed; the matched entry, not the full request URI, goes into the
     * signed text, so any context path in front of it does not affect the hash.
     */
    private static ArrayList<String> allowedRADIUSMFAAPIUrls = new ArrayList<String>() {{
        add("/ServletAPI/mfa/radius/preauth");
        add("/ServletAPI/mfa/radius/auth");
    }};
    
    /**
     * A wrong hash returns false, while a bad header, unknown app, missing key, stale or missing
     * Date, non-POST method, unlisted path or missing license throws; every exception is logged
     * and rethrown.
     */
    public boolean isAuthorized(HttpServletRequest request) throws Exception
    {
        try {
            // The text after "Basic " is split as it stands, without Base64 decoding, so a value
            // with no colon or with more than one colon fails the length check.
            String apiAuthCreds[] = getBasicAuthorization(request).split(":");
            if (apiAuthCreds == null || apiAuthCreds.length != 2)
            {
                throw new Exception("INVALID_AUTH_HEADER");
            }
            String radiusApp = RadiusMFAHandler.getRadiusMFAAppName(apiAuthCreds[0]);
            String authHash = apiAuthCreds[1];
            String authHashData = getAuthHashData(request);
            // An empty key means the app name did not resolve or no key has been generated for
            // that app yet.
            String secretKey = RadiusMFAHandler.getSecretKey(radiusApp, false);
            if (StringUtil.isEmpty(secretKey))
            {
                logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: isAuthorized : Permission denied since invalid RADIUS app or Secret key for the app is not yet generated.");
                throw new Exception("INVALID_AUTH_REQUEST_DATA");
            }
            String hmacHash = SecurityHandler.getHMACHash(secretKey, authHashData, "HmacSHA256");
            // The sent hash must equal the Base64 encoding of the bytes of the HMAC string
            // returned by SecurityHandler.
            if (StringUtil.isEmpty(hmacHash) || !authHash.equals(Base64.encodeBase64String(hmacHash.getBytes()))) //hash match is case sensitive
            {
                return false; // No I18N
            }
            if (!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA))
            {
                logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: isAuthorized  : " + "Professional License is required"); // No i18N
                throw new ADSSPException("LICENSE_INSUFFICIENT");
            }
            return true;
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: isAuthorized : "+ "Exception - ", e);  // NO I18N
            throw e;
        }
    }

    @Override
    public void cleanupTask(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // Nothing to clean up.
    }
    
    /**
     * Builds the text the client must have signed as Date header + "POST" + matched path, for
     * example "<Date value>POST/ServletAPI/mfa/radius/auth"; the Content-Type must equal
     * application/x-www-form-urlencoded ignoring case, so a value with a charset parameter is
     * rejected.
     */
    private static String getAuthHashData(HttpServletRequest request) throws Exception
    {
        StringBuilder apiRequestData = new StringBuilder();
        String contentType = request.getHeader("Content-Type");
        if ( (!StringUtil.isEmpty(contentType) && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType))) //No i18N
        {
            String date = request.getHeader("Date");
            if (!StringUtil.isEmpty(date))
            {
                SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // An unparsable Date throws ParseException, which isAuthorized logs and rethrows.
                Date dateObj = rfc2822DateFormat.parse(date);
                // The skew is absolute, so a Date ahead of or behind server time is treated alike;
                // 5 * 60 * 1000 = 300000 ms, and a difference of exactly 300000 ms is already
                // rejected.
                long timeDelay = Math.abs(new Date().getTime() - dateObj.getTime());
                if (timeDelay >= (5 * 60 * 1000))
                {
                    logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: getAuthHashData : Time varies more than 5 mins: Invalid request or the time is not in sync between the client and ADSelfService Plus server"); // No I18N
                    throw new Exception("AUTH_FAILED");
                }
                apiRequestData.append(date);
            }
            else
            {
                logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: getAuthHashData : Invalid Date header"); // No I18N
                throw new Exception("INVALID_AUTH_REQUEST_DATA");
            }
            if (!"POST".equalsIgnoreCase(request.getMethod()))
            {
                logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: getAuthHashData : Invalid HTTP method"); // No I18N
                throw new Exception("AUTH_FAILED");
            }
            // The literal POST is appended only after the method check, so the signed text always
            // names POST.
            apiRequestData.append("POST");
            String apiURI = getRadiusMFAAPIURI(request.getRequestURI());
            if (apiURI == null)
            {
                throw new Exception("URI_NOT_ALLOWED");
            }
            apiRequestData.append(apiURI);
        }
        else
        {
            logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: getAuthHashData : Invalid Content-Type header"); // No I18N
            throw new Exception("INVALID_AUTH_REQUEST_DATA");
        } 
        return apiRequestData.toString();
    }

    private static String getRadiusMFAAPIURI(String requestURI)
    {
        for (String apiUrl : allowedRADIUSMFAAPIUrls)
        {
            if(requestURI.endsWith(apiUrl))
            {
                return apiUrl;
            }
        }
        return null;
    }
  
    /**
     * Returns everything after the case-sensitive "Basic " prefix; a missing header or any other
     * scheme throws IllegalArgumentException.
     */
    private static String getBasicAuthorization(HttpServletRequest request) throws IllegalArgumentException {
        String authScheme = "Basic ";
        String authzHeader = request.getHeader("Authorization");
        if (StringUtil.isEmpty(authzHeader) || !authzHeader.startsWith("Basic ")) {
            throw new IllegalArgumentException("INVALID_AUTH_REQUEST_DATA");
        } else {
            return authzHeader.substring(authScheme.length());
        }
    }

    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, null);
    }

    /**
     * Only LICENSE_INSUFFICIENT maps to result "bypass", letting MFA be skipped; every other code,
     * including those from failed header, date or path checks, maps to "api_auth_failed".
     */
    @Override
    public Properties getErrorProperties(String errorCode, Properties authReq) {
        Properties props = new Properties();
        if (errorCode.equals("LICENSE_INSUFFICIENT")) {
            props.put("result", "bypass"); // No I18N
            props.put("status_msg", "Bypassing MFA due to Invalid license"); // No I18N
            logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Product is not licensed, hence bypass given for MFA");
        } else {
            props.put("result", "api_auth_failed"); // No I18N
            props.put("status_msg", "REST API authorization failed"); // No I18N
        }
        logger.log(Level.WARNING, "RadiusMFAAPIAuthorizer :: getErrorProperties : errorCode - " + errorCode);
        return props;
    }
}
