/*
 * Implements the request side of an OAuth 2.0 and OpenID Connect server over servlet requests and
 * org.json objects. It covers client authentication for the token and revoke endpoints, bearer
 * access-token checks, the authorize endpoint's code and implicit responses, token issuance for
 * the authorization_code and refresh_token grants, revocation, userinfo claims and the JWKS key
 * document. Every method is static and the only shared state is the logger; storage, token
 * generation and config lookup are delegated to IDMOAuthHandler, IDMOAuthTokenHandler and
 * IDMOAuthUtils. The validation helpers throw exceptions carrying localized messages, and the
 * public entry points turn them into a JSON "error" member holding "error_description". A token
 * request typically runs validateClientAuthentication to obtain the client id, then getOauthToken
 * with that id.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth.handler;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthConstants;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthErrorCode;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthUtils;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import io.jsonwebtoken.Claims;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMOAuthRequestHandler {
    
     private static final Logger LOGGER = Logger.getLogger(IDMOAuthRequestHandler.class.getName());
     
     /**
      * Builds a query string from every key of urlParams, URL-encoding each value as UTF-8 but not
      * the names. For example {"a":"x y"} first becomes "a=x+y&" and then "a=x+y". An empty object
      * leaves queryParams empty, so the trailing-character substring throws; the exception is
      * logged and "" is returned. Any value that getString cannot read also ends in the catch,
      * which returns whatever had been built before the failure.
      */
     public static String setURLParams(JSONObject urlParams) {
        String queryParams = "";
        try {
            Iterator it = urlParams.keys();
            String paramName;
            while (it.hasNext()) {
                paramName = (String) it.next();
                queryParams
                = queryParams + paramName + "=" + URLEncoder.encode(urlParams.getString(paramName), "UTF-8") + "&";
            }
            // Each pair is appended with a trailing "&", so exactly one character is cut here to
            // drop the final separator.
            queryParams = queryParams.substring(0, queryParams.length() - 1);    // remove the last trailing param-value "&"
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at setURLParams :: ", e);
        }
        return queryParams;
    }

    /**
     * Detects which single client credential style the request carries and dispatches to the
     * matching validator, which returns the authenticated client id or throws. On success the
     * result is {"OAUTH_CLIENT_ID": id}. On any failure it is {"error": {"error_description":
     * message}}, so callers must test for "error" rather than expect an exception.
     */
    public static JSONObject validateClientAuthentication(HttpServletRequest request, String endPoint, String oauthConfigIdentifier) {
        JSONObject resultObj = new JSONObject();
        String reqClientId = null;
        try { 
            // getAuthMethodType throws when no credential is present or when several are combined.
            // Either case lands in the catch below and becomes an error object.
            int authMethodType = getAuthMethodType(request);
            // The revoke endpoint accepts only HTTP Basic client credentials. This check runs
            // before dispatch, so a revoke request using client_secret, client_assertion or
            // code_verifier is rejected without being validated.
            if (endPoint.equalsIgnoreCase("revoke") && (authMethodType != IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC)) {
                throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_AUTHENTICATION_REVOKE.getI18nMsg());
            }
            if (authMethodType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) {
                reqClientId = clientSecretPostValidation(request, oauthConfigIdentifier);
                
            } else if (authMethodType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) {
                reqClientId = clientSecretBasicValidation(request, endPoint, oauthConfigIdentifier);
                
            } else if (authMethodType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) {
                reqClientId = jwtValidation(request, oauthConfigIdentifier);
                
            } else if(authMethodType == IDMOAuthConstants.TokenClientAuthType.PKCE_CODE_CHALLENGE) {
                reqClientId = pkceCodeChallengeValidation(request, oauthConfigIdentifier);
            }
            resultObj.put("OAUTH_CLIENT_ID", reqClientId);
        } catch (Exception e) {
            // The exception message is kept because it becomes the error_description that the
            // caller returns to the client.
            LOGGER.log(Level.SEVERE, "Error Occurred at validateClientAuthentication :: "+e.getMessage(), e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", e.getMessage());
                resultObj.put("error", errorObj);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred at validateClientAuthentication :: ", e);
            }
        }
        return resultObj;
    }
   
    /**
     * Authenticates a client from an "Authorization: Basic <base64(id:secret)>" header and returns
     * the client id. The id must be known to IDMOAuthHandler, its config must have the
     * CLIENT_SECRET_BASIC bit set in CLIENT_AUTHENTICATION_METHOD, and the decoded secret must
     * equal the stored CLIENT_SECRET exactly. Each failure throws with a CSB-specific message.
     */
    public static String clientSecretBasicValidation(HttpServletRequest request, String endPoint, String oauthConfigIdentifier) throws Exception {
        JSONObject oauthConfigProps;
        String clientSecret;
        // A request without an Authorization header reaches this method only through the dispatch
        // in validateClientAuthentication, which picks Basic only when the header is present.
        String clientCredentials = request.getHeader("Authorization");
        if (clientCredentials.startsWith("Basic ") == false) {
            throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZATION_HEADER_CSB.getI18nMsg());
        } else {
            // Only the scheme prefix is removed; the remaining text is decoded with the URL-safe
            // Base64 alphabet before being split into id and secret.
            clientCredentials = clientCredentials.replace("Basic ", "");
            Base64.Decoder decoder = Base64.getUrlDecoder();
            // Splitting on ":" means a decoded value such as "app1:s3cret" yields two parts, while
            // a secret that itself contains ":" yields more and is rejected below.
            String[] credentials = new String (decoder.decode(clientCredentials)).split(":");
            if (credentials.length != 2) {
                throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_CREDENTIAL_CSB.getI18nMsg());
            } 
            String reqClientId = credentials[0];
            if(IDMOAuthHandler.isValidClientId(reqClientId) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ID_CSB.getI18nMsg());
            }
            oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(reqClientId);
            clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
            // CLIENT_AUTHENTICATION_METHOD is a bit mask of enabled methods, and Basic must be
            // among them. The check is skipped for the revoke endpoint, which always requires
            // Basic, but the secret comparison below still applies there.
            if(((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) != IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) && (!endPoint.equalsIgnoreCase("revoke"))) {
                throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_CSB.getI18nMsg());
            } else {
                if (credentials[1] == null) {
                    throw new Exception(IDMOAuthErrorCode.NO_CLIENTSECRET_FOUND_CSB.getI18nMsg());
                } else if (!clientSecret.equals(credentials[1])) {
                    throw new Exception(IDMOAuthErrorCode.CLIENT_SECRET_MISMATCH_CSB.getI18nMsg());
                } else {
                    return reqClientId;
                }
            }
        }
    }
    
    /**
     * Authenticates a client from the client_id and client_secret form or query parameters. The id
     * must be valid, the CLIENT_SECRET_POST bit must be set in the client's
     * CLIENT_AUTHENTICATION_METHOD mask, and client_secret must equal the stored CLIENT_SECRET
     * exactly. Returns the client id or throws with a CSP-specific message.
     */
    public static String clientSecretPostValidation(HttpServletRequest request, String oauthConfigIdentifier) throws Exception {
        JSONObject oauthConfigProps;
        String clientSecret;
        String reqClientId = request.getParameter("client_id");
        if(IDMOAuthHandler.isValidClientId(reqClientId) == false) {
            throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ID_CSP.getI18nMsg());
        } else {
            oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(reqClientId);
            clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
            // The enabled-method check precedes the secret comparison, so a client without this
            // method enabled is refused even when it sends the right secret.
            if((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) != IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) {
                throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_CSP.getI18nMsg());
            } else {
                if (request.getParameter("client_secret") == null) {
                    throw new Exception(IDMOAuthErrorCode.NO_CLIENTSECRET_FOUND_CSP.getI18nMsg());
                } else if (!clientSecret.equals(request.getParameter("client_secret"))) {
                    throw new Exception(IDMOAuthErrorCode.CLIENT_SECRET_MISMATCH_CSP.getI18nMsg());
                } else {
                    return reqClientId;
                }
            }
        }
    }
    
    /**
     * Authenticates a public client by PKCE. It loads the authorization that produced the
     * presented code, checks that the authorization belongs to the same app config as client_id,
     * and verifies code_verifier against the code_challenge saved in that authorization's
     * REQUEST_PARAMS. Returns the client id or throws.
     */
    public static String pkceCodeChallengeValidation(HttpServletRequest request, String oauthConfigIdentifier) throws Exception {
        JSONObject oauthConfigProps;
        JSONObject requestData;
        JSONObject requestParams;

        String reqClientId = request.getParameter("client_id");
        String codeVerifier = request.getParameter("code_verifier");
        if (IDMOAuthHandler.isValidClientId(reqClientId) == false) {
            throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ID_CSP.getI18nMsg());
        } else {
            oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(reqClientId);
            // The client's config must have the PKCE_CODE_CHALLENGE bit enabled in its
            // CLIENT_AUTHENTICATION_METHOD mask before any code lookup is done.
            if ((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & IDMOAuthConstants.TokenClientAuthType.PKCE_CODE_CHALLENGE) != IDMOAuthConstants.TokenClientAuthType.PKCE_CODE_CHALLENGE) {
                throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_PKCE.getI18nMsg());
            } else {
                JSONObject tokenDetails = IDMOAuthTokenHandler.getTokenDetails(request.getParameter("code"), "AUTHORIZATION_CODE");
                requestData = IDMOAuthHandler.getOauthRequestDetails(tokenDetails.getLong("AUTHORIZATION_ID"));
                // Binds the code to the client: a code issued to another app config is refused
                // even if its verifier would match.
                if (requestData.getLong("APP_CONFIG_ID") != oauthConfigProps.getLong("APP_CONFIG_ID")) {
                    throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZATION_CODE.getI18nMsg());
                }
                // REQUEST_PARAMS holds the authorize request's parameters as JSON text, so the
                // code_challenge sent at authorization time is read back from here.
                requestParams = new JSONObject(requestData.getString("REQUEST_PARAMS"));
                if (!requestParams.has("code_challenge")) {
                    throw new Exception(IDMOAuthErrorCode.NO_CODE_CHALLENGE.getI18nMsg());
                } else if (!IDMOAuthUtils.verifyCodeChallenge(codeVerifier, requestParams.optString("code_challenge_method", "plain"), requestParams.getString("code_challenge"))) {
                    throw new Exception(IDMOAuthErrorCode.CODE_CHALLENGE_MISMATCH.getI18nMsg());
                } else {
                    return reqClientId;
                }
            }
        }
    }
     
    /**
     * Authenticates a client from a JWT client_assertion of type jwt-bearer. The app config is
     * found by oauthConfigIdentifier rather than by client_id. The assertion's header algorithm
     * decides which enabled-method bit is required: HS algorithms need CLIENT_SECRET_JWT and RS
     * algorithms need PRIVATE_KEY_JWT. After signature verification, the client id is taken from
     * the "iss" claim and must be a known client.
     */
    public static String jwtValidation(HttpServletRequest request, String oauthConfigIdentifier) throws Exception {
        // client_assertion is read and trimmed before the assertion type is checked, so this call
        // relies on getAuthMethodType having seen the parameter during dispatch.
        String jwtToken = request.getParameter("client_assertion").trim();
        String reqClientId = "";
        if(request.getParameter("client_assertion_type") != null && "urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(request.getParameter("client_assertion_type"))) {
            JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
            // The JOSE header is the segment before the first ".", decoded with the standard
            // Base64 decoder and parsed as JSON to read "alg" before any signature check.
            int index = jwtToken.indexOf(".");
            JSONObject headerObj = new JSONObject(new String(Base64.getDecoder().decode(jwtToken.substring(0, index))));
            String algorithm =headerObj.get("alg").toString();
            // Any algorithm that starts with neither "HS" nor "RS" passes this gate without a
            // method check and is left to verifyAndParseJWTToken to accept or reject.
            if (algorithm.startsWith("HS")) {
                if((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) != IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) {
                    throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_CSJ.getI18nMsg());
                }
            } else if (algorithm.startsWith("RS") && ((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) != IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT)) {
                throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_PKJ.getI18nMsg());
            }
            try {
                Claims claims = IDMOAuthTokenHandler.verifyAndParseJWTToken(jwtToken, oauthConfigProps);
                reqClientId = (String) claims.get("iss");
            } catch (Exception e) {
                // Rethrowing with only the message keeps the verifier's text as the
                // error_description while dropping the original exception type.
                throw new Exception(e.getMessage());
            }
            // "iss" can be absent from the claims, so null is handled explicitly before the client
            // id lookup.
            if (reqClientId == null || IDMOAuthHandler.isValidClientId(reqClientId) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ID_CSJ.getI18nMsg());
            } else {
                return reqClientId;
            }
        } else {
            throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ASSERTION.getI18nMsg());
        }
    }
    
    /**
     * Validates a bearer access token from the Authorization header and, on success, returns
     * {"OAUTH_USER_ID", "OAUTH_AUTHORIZATION_ID"} for the authorization it belongs to; otherwise
     * it returns an "error" object. The checks run in order: header shape, token known, app
     * enabled, app still assigned to the entity, then token age against the app's lifetime.
     */
    public static JSONObject verifyAccessToken(HttpServletRequest request) {
        JSONObject resultObj = new JSONObject();
        try {
            // "Bearer abc" splits into ["Bearer", "abc"]. The last element is taken as the token,
            // and the length check below rejects extra spaces or a missing scheme.
            String tokenArray[] = request.getHeader("Authorization").split(" ");
            String jwtToken = tokenArray[tokenArray.length-1];
            if (tokenArray.length != 2 || !tokenArray[0].equalsIgnoreCase("Bearer")) {
                throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZATION_HEADER.getI18nMsg());
            }
            // The first check passes no lifetime because the app's lifetime is known only after
            // the token's authorization and app config have been loaded. It also keeps
            // getTokenDetails from being reached with an unknown token.
            if (IDMOAuthTokenHandler.isValidToken(jwtToken, "ACCESS_TOKEN", null) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_ACCESS_TOKEN.getI18nMsg());
            }
            JSONObject tokenDetails = IDMOAuthTokenHandler.getTokenDetails(jwtToken, "ACCESS_TOKEN");
            Long authorizationId = tokenDetails.getLong("AUTHORIZATION_ID");
            JSONObject requestDetails = IDMOAuthHandler.getOauthRequestDetails(authorizationId);
            Long appConfigId = requestDetails.getLong("APP_CONFIG_ID");
            if (IDMOAuthHandler.isOauthAppEnabled(appConfigId) == false) {
                throw new Exception(IDMOAuthErrorCode.APP_NOT_ENABLED.getI18nMsg());
            }
            Long userId = requestDetails.getLong("USER_ID");
            Long entityId = requestDetails.getLong("ENTITY_ID");
            // Access is rechecked on every call, so removing the app from the user's entity makes
            // existing tokens fail with USER_ACCESS_REVOKED.
            if (IDMAPIFactory.getIdmApplicationsImpl().isAppAssignedForEntity(entityId, appConfigId) == false) {
                throw new Exception(IDMOAuthErrorCode.USER_ACCESS_REVOKED.getI18nMsg());
            }
            JSONObject oauthConfigDetails = IDMOAuthHandler.getOauthConfigProps(appConfigId);
            // ACCESS_TOKEN_LIFE_TIME is scaled by 1000 before the second isValidToken call; a
            // configured 3600 becomes 3600000. authorize and getOauthToken instead report the
            // unscaled value as expires_in.
            Long accessTokenLifeTime = oauthConfigDetails.getLong("ACCESS_TOKEN_LIFE_TIME")*1000;
            if (IDMOAuthTokenHandler.isValidToken(jwtToken, "ACCESS_TOKEN", accessTokenLifeTime) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_ACCESS_TOKEN.getI18nMsg());
            }
            resultObj.put("OAUTH_USER_ID", userId);
            resultObj.put("OAUTH_AUTHORIZATION_ID", authorizationId);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at verifyToken :: ", e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", e.getMessage());
                resultObj.put("error", errorObj);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred at verifyToken :: ", ex);
            }
        }
        return resultObj;
    }
    
    /**
     * Returns the names from requiredParameters that are missing, in the order given; an empty
     * array means all are present. When cachedParams is non-null only its keys are consulted and
     * the live request is ignored, so a caller holding stored parameters gets the same check.
     */
    public static JSONArray validateUrlParameter(HttpServletRequest request, String[] requiredParameters, JSONObject cachedParams) {
        JSONArray paramsList = new JSONArray();
        try {
            if(cachedParams != null) {
                for(String paramName : requiredParameters) {
                    if(!cachedParams.has(paramName)) {
                        paramsList.put(paramName);
                    }
                }
            } else {
                for(String paramName : requiredParameters) {
                    if(request.getParameter(paramName) == null) {
                        paramsList.put(paramName);
                    }
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at validateUrlParameter :: ", e);
        }
        return paramsList;
        
    }
    
    /**
     * Adjusts the requested scopes in place and returns them as an array. If openid is absent but
     * any scope from OAUTH_OPENID_SCOPES is present, openid is appended once. offline_access is
     * dropped when refresh tokens are disabled for the app. The list must be modifiable, which
     * authorize ensures by copying Arrays.asList into an ArrayList.
     */
    public static String[] getScopeList(List<String> scopeList, Boolean refreshTokenStatus) {
        try {
            if(scopeList.contains("openid") == false) {
                for(String openidScope : IDMOAuthConstants.OAUTH_OPENID_SCOPES) {
                    if(scopeList.contains(openidScope)) {
                        scopeList.add("openid");
                        break;
                    }
                }
            }
            if(scopeList.contains("offline_access") && (!refreshTokenStatus)) {
                // List.remove(Object) drops only the first occurrence, so a scope string naming
                // offline_access twice keeps one copy.
                scopeList.remove("offline_access");     //No I18N
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getScopeList :: ", e);
        }
        return scopeList.toArray(new String[0]);
    }
    
    /**
     * Combines the requested response types into one value by adding the ResponseTypeBit constant
     * for each of code, token and id_token present. Unknown types add nothing, so a list holding
     * only unsupported values yields 0, which authorize rejects. Duplicates are counted once
     * because each type is tested once with contains.
     */
    public static int getResponseTypeBit(List responseTypeList) {
        int responseTypeBit = 0;
        try {
            if(responseTypeList.contains("code")) { //No I18N
                responseTypeBit += IDMOAuthConstants.ResponseTypeBit.CODE;
            }
            if(responseTypeList.contains("token")) { //No I18N
                responseTypeBit += IDMOAuthConstants.ResponseTypeBit.TOKEN;
            }
            if(responseTypeList.contains("id_token")) { //No I18N
                responseTypeBit += IDMOAuthConstants.ResponseTypeBit.ID_TOKEN;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getResponseTypeBit :: ", e);
        }
        return responseTypeBit;
    }
    
    /**
     * True when the TOKEN bit or the ID_TOKEN bit is set, meaning the response carries a token
     * directly rather than only a code. authorize uses this to forbid the query response mode for
     * such responses.
     */
    public static Boolean isTokenResponseType(int responseTypeBit) {
        Boolean isTokenResponseType = false;
        try {
            isTokenResponseType = ((responseTypeBit & IDMOAuthConstants.ResponseTypeBit.TOKEN) == IDMOAuthConstants.ResponseTypeBit.TOKEN) ||
                    ((responseTypeBit & IDMOAuthConstants.ResponseTypeBit.ID_TOKEN) == IDMOAuthConstants.ResponseTypeBit.ID_TOKEN);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at isTokenResponseType :: ", e);
        }
        return isTokenResponseType;
    }
    
    /**
     * Copies only the whitelisted AUTHORIZED_REQUEST_PARAMS from stored parameters into a new
     * object, so internal keys such as AUTHORIZATION_ID stay out of REQUEST_DATA. Each value is
     * cast to String, so a non-string value stops the copy in the catch and returns the keys
     * copied so far.
     */
    public static JSONObject getAuthoriseRequestData(JSONObject requestParams) {
        JSONObject requestData  = new JSONObject();
        try {
            String[] authoriseReqParams = IDMOAuthConstants.AUTHORIZED_REQUEST_PARAMS;
            for(String reqParam : authoriseReqParams) {
                if(requestParams.has(reqParam)) {
                    requestData.put(reqParam, (String) requestParams.get(reqParam));
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getAuthoriseRequestData :: ", e);
        }
        return requestData;
    }
    
    /**
     * Same whitelist filtering as the JSON overload, reading each parameter from the live servlet
     * request; parameters that are absent are skipped rather than stored as empty.
     */
    public static JSONObject getAuthoriseRequestData(HttpServletRequest request) {
        JSONObject requestData  = new JSONObject();
        try {
            String[] authoriseReqParams = IDMOAuthConstants.AUTHORIZED_REQUEST_PARAMS;
            for(String reqParam : authoriseReqParams) {
                if(request.getParameter(reqParam) != null) {
                    requestData.put(reqParam, request.getParameter(reqParam));
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getAuthoriseRequestData :: ", e);
        }
        return requestData;   
    }
    
    /**
     * Encodes which credential styles are present as a sum of flags: Authorization header 0x1,
     * client_secret 0x2, client_assertion 0x4, code_verifier 0x8. Exactly one must be present, so
     * the result is 1, 2, 4 or 8. For example, a header plus client_secret gives 3 and throws
     * MULTIPLE_CLIENT_AUTHENTICATION, and none gives 0 and throws INVALID_CLIENT_AUTHENTICATION.
     */
    public static int getAuthMethodType(HttpServletRequest request) throws Exception{
        int authMethodType = 0;
        authMethodType += (request.getParameter("client_secret") != null ? 0x2: 0);
        authMethodType += (request.getParameter("client_assertion") != null ? 0x4: 0);
        authMethodType += (request.getHeader("Authorization") != null ? 0x1 : 0);
        authMethodType += (request.getParameter("code_verifier") != null ? 0x8 : 0);

        
        if(authMethodType == 0) {
            throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_AUTHENTICATION.getI18nMsg());
        } else if(authMethodType != 1 && authMethodType != 2 && authMethodType != 4 && authMethodType != 8) {
            throw new Exception(IDMOAuthErrorCode.MULTIPLE_CLIENT_AUTHENTICATION.getI18nMsg());
        }
        return authMethodType;
    }
    
    /**
     * Validates an authorization_code grant and returns the stored authorization request details,
     * such as REDIRECT_URI, APP_CONFIG_ID, SCOPE and USER_ID. The code must be present, valid
     * within the fixed lifetime of 360000L passed here, and the redirect_uri must exactly equal
     * the one stored with the authorization.
     */
    public static JSONObject handleAuthorizationCodeGrant(HttpServletRequest request) throws Exception {
        JSONObject requestDetails = new JSONObject();
        try {
            JSONArray paramsList = validateUrlParameter(request, IDMOAuthConstants.TOKEN_AUTHCODE_GRANT_TYPE, null);
            if(paramsList.length() > 0) {
                throw new Exception(IDMOAuthErrorCode.MISSING_PARAMETERS_CODE.getI18nMsg()+paramsList);
            }
            // The code parameter is URL-decoded once more, so a code that was percent-encoded when
            // sent to the client still matches the stored value.
            String authCode = new String(URLDecoder.decode(request.getParameter("code"), "UTF-8"));
            if(IDMOAuthTokenHandler.isValidToken(authCode, "AUTHORIZATION_CODE", 360000L) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZATION_CODE.getI18nMsg());
            }
            JSONObject tokenDetails = IDMOAuthTokenHandler.getTokenDetails(authCode, "AUTHORIZATION_CODE");
            Long requestAudId = tokenDetails.getLong("AUTHORIZATION_ID");
            requestDetails = IDMOAuthHandler.getOauthRequestDetails(requestAudId);
            String redirectUri = requestDetails.getString("REDIRECT_URI");
            if(!redirectUri.equals(request.getParameter("redirect_uri"))) {
                throw new Exception(IDMOAuthErrorCode.INVALID_REDIRECT_URI.getI18nMsg());
            }
            // The code is disabled only after every check has passed. A failed exchange leaves the
            // code as it was, while a successful one makes it unusable for a second exchange.
            IDMOAuthTokenHandler.disableTokenDetails(authCode, "AUTHORIZATION_CODE");    
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at handleAuthorizationCodeGrant :: "+e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
        return requestDetails;
    }
       
    /**
     * Validates a refresh_token grant and returns the authorization request details for a new
     * buffered authorization derived from the refresh token's details. It fails early when refresh
     * tokens are disabled for the app, when refresh_token is missing, or when the token is not
     * valid.
     */
    public static JSONObject handleRefreshTokenGrant(HttpServletRequest request, Boolean refreshTokenStatus) throws Exception {
        JSONObject requestDetails = new JSONObject();
        try {
            if(!refreshTokenStatus) {
                throw new Exception(IDMOAuthErrorCode.NOT_ENABLED_REFRESHTOKEN.getI18nMsg());
            }
            JSONArray paramsList = validateUrlParameter(request, IDMOAuthConstants.TOKEN_REFRESH_TOKEN_GRANT_TYPE, null);
            if(paramsList.length() > 0) {
                throw new Exception(IDMOAuthErrorCode.MISSING_PARAMETERS_REFRESHTOKEN.getI18nMsg()+paramsList);
            }
            String refreshToken = request.getParameter("refresh_token");
            if(IDMOAuthTokenHandler.isValidRefreshToken(refreshToken) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_REFRESH_TOKEN.getI18nMsg());
            }
            JSONObject refreshTokenDetails = IDMOAuthTokenHandler.getRefreshTokenDetails(refreshToken);
            // addAuthorizationReqBuffer stores a new authorization record from the refresh token's
            // details, and its id is then used to reload the full request details that
            // getOauthToken reads.
            Long authorizationId = IDMOAuthHandler.addAuthorizationReqBuffer(refreshTokenDetails);
            requestDetails = IDMOAuthHandler.getOauthRequestDetails(authorizationId);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at handleRefreshTokenGrant :: "+e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
        return requestDetails;
    } 
    
    
    /**
     * Finds the user behind a token or userinfo request, returning -1 when the operation type is
     * not recognized, no token details are found, or any step fails. A refresh token's USER_ID is
     * read directly from the token. Authorization codes and access tokens go through their
     * authorization's request details instead.
     */
    public static Long getOAuthRequestUser(HttpServletRequest request, String operationType) {
        try {
            JSONObject tokenDetails = null;
            if(operationType.equalsIgnoreCase("token")) {
                if(request.getParameter("grant_type").equalsIgnoreCase("authorization_code")) {
                    String authCode = new String(URLDecoder.decode(request.getParameter("code"), "UTF-8"));
                    tokenDetails = IDMOAuthTokenHandler.getTokenDetails(authCode, "AUTHORIZATION_CODE");
                } else if (request.getParameter("grant_type").equalsIgnoreCase("refresh_token")) {
                    String refreshToken = new String (URLDecoder.decode(request.getParameter("refresh_token"), "UTF-8"));
                    tokenDetails = IDMOAuthTokenHandler.getRefreshTokenDetails(refreshToken);
                    return tokenDetails.getLong("USER_ID");
                }
            } else if (operationType.equalsIgnoreCase("userinfo")) {
                // As in verifyAccessToken, the last space-separated part of the Authorization
                // header is used as the access token, but here the header shape is not checked.
                String tokenArray[] = request.getHeader("Authorization").split(" ");
                String jwtToken = tokenArray[tokenArray.length-1];
                tokenDetails = IDMOAuthTokenHandler.getTokenDetails(jwtToken, "ACCESS_TOKEN");
            }
            if(tokenDetails != null && tokenDetails.length() > 0) {
                return (IDMOAuthHandler.getOauthRequestDetails(tokenDetails.getLong("AUTHORIZATION_ID")).getLong("USER_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOAuthRequestUser :: "+e.getMessage(), e);
        }
        return (long)-1;
    }
     /**
      * For an app config whose SELECTED_OAUTH_FLOW is "IDP", starts an identity-provider-initiated
      * login. It issues an ID token for the current user with "pwd" as the authentication type and
      * the current time as the authentication time. It then forwards to the configured
      * response-form JSP with the app's IDP_INITIATE_URL as "redirect_uri" and the token in
      * "params". Any failure is only logged, so the caller gets no response content from this
      * method.
      */
     public static void processIdpFlow(HttpServletRequest request, HttpServletResponse response, String oauthConfigId) {
        try {
            JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigId);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            String clientId = oauthConfigProps.getString("CLIENT_ID");
            Long userId = IDMAPIFactory.getIdmApplicationsImpl().getCurrentUserId();
            // User claims are built before the flow check, so this lookup also runs for configs
            // that are not in the IDP flow.
            JSONObject userInfo = IDMOAuthHandler.getUserClaims(userId, appConfigId,null, IDMOAuthHandler.getOAuthAppAttributeList(appConfigId));
            if(oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equals("IDP")) {
                String idpInitiateUrl = oauthConfigProps.getString("IDP_INITIATE_URL");
                JSONObject idTokenObj = IDMOAuthUtils.generateIDToken(appConfigId, clientId, null, null, null, "pwd", System.currentTimeMillis(), userInfo, oauthConfigId);
                JSONObject urlParams = new JSONObject().put("id_token", idTokenObj.getString("ID_TOKEN"));
                setURLParams(urlParams);
                request.setAttribute("redirect_uri", idpInitiateUrl);
                request.setAttribute("params", urlParams);
                JSONObject ssoRedirectUrls = IDMAPIFactory.getIdmApplicationsImpl().getSSORediectUrls();
                request.getRequestDispatcher(ssoRedirectUrls.getString("OAUTH_RESP_FORM_JSP_PATH")).forward(request, response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at handleIDPInitiation :: "+e.getMessage(), e);
        }
    }

    /**
     * Handles an authorize request whose stored parameters include AUTHORIZATION_ID, APP_CONFIG_ID
     * and the authentication type and time. It checks the client, app, assignment, redirect URI,
     * scope, response type and response mode in turn. It then issues any code, access token and ID
     * token requested and returns REQUEST_DATA, the whitelisted request parameters, and
     * RESPONSE_DATA, the values to send back. Every failure is rethrown with its message only.
     */
    public static JSONObject authorize(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams) throws Exception {
        JSONObject resultObj = new JSONObject();
        
        try {
           Long authorizationId = requestParams.getLong("AUTHORIZATION_ID");
            JSONArray paramsList = validateUrlParameter(request, IDMOAuthConstants.AUTHORIZE_ENDPOINT_REQUIRED_PARAMS, requestParams);
            if(paramsList.length() > 0) {
                throw new Exception(IDMOAuthErrorCode.INVALID_MISSING_PARAMETERS_AUTHORIZE.getI18nMsg()+paramsList);
            }
            JSONObject requestData = new JSONObject();
            if(requestParams != null) {
                requestData = getAuthoriseRequestData(requestParams);   
            } else {
                requestData = getAuthoriseRequestData(request);
            }
            JSONObject responseData  = new JSONObject();
            
            resultObj.put("REQUEST_DATA", requestData);
            
            // The client id must belong to the app config recorded with this authorization
            // request, not merely exist.
            if(requestParams.getString("client_id") == null || IDMOAuthHandler.isValidClientId(requestParams.getString("client_id"), requestParams.getLong("APP_CONFIG_ID")) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_CLIENT_ID.getI18nMsg());
            }
            String clientId = requestData.getString("client_id");
            String redirectUri = requestData.optString("redirect_uri", "");
            String requestScope = requestData.optString("scope", "");
            String responseTypeStr = requestData.getString("response_type");
            // When response_mode is absent, "query" is used for a plain "code" response type and
            // "form_post" for any other, such as "code id_token".
            String responseModeStr = requestData.optString("response_mode", responseTypeStr.equalsIgnoreCase("code")?"query":"form_post");
            String nonceStr = requestData.optString("nonce", null);
            // The entity and login ids come from the current login session. optLong yields 0 if
            // either is missing, which the assignment check below then evaluates.
            JSONObject userDetails = IDMAPIFactory.getIdmApplicationsImpl().getUserLoginDetails( request );
            Long entityId = userDetails.optLong("ENTITY_ID");
            Long userId = userDetails.optLong( "LOGIN_ID" );
            JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(clientId);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
            Long accessTokenLifeTime = oauthConfigProps.getLong("ACCESS_TOKEN_LIFE_TIME");
            Long allowedReponseTypes = oauthConfigProps.getLong("IMPLICIT_CONFIG_BITS");
            if(IDMOAuthHandler.isOauthAppEnabled(appConfigId) == false) {
               throw new Exception(IDMOAuthErrorCode.APP_NOT_ENABLED.getI18nMsg());
            }
            if(IDMAPIFactory.getIdmApplicationsImpl().isAppAssignedForEntity(entityId, appConfigId) == false) {
                throw new Exception(IDMOAuthErrorCode.USER_NOT_ASSIGNED.getI18nMsg());
            }
            // redirect_uri is mandatory here and must be registered as a LOGIN_REDIRECT_URI for
            // this app config.
            if("".equals(redirectUri) || IDMOAuthHandler.isValidCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", redirectUri) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_REDIRECT_URI.getI18nMsg());
            } 
            if("".equals(requestScope)) {
                throw new Exception(IDMOAuthErrorCode.SCOPE_NOT_LISTED.getI18nMsg());
            }
            // Scopes may arrive with "+" in place of spaces, so "openid+email" is normalized to
            // "openid email" before splitting.
            requestScope = requestScope.replaceAll("\\+", " ");  // when response parmas are got from request, space if replaced by "+"
            String[] scopeArray = requestScope.split(" ");          
            List<String> scopeList = new ArrayList<>(Arrays.asList(scopeArray));
            scopeArray = getScopeList(scopeList, refreshTokenStatus);
            String reqScope = "";   //No I18N
            for(String scope : scopeArray) {
                reqScope = reqScope + scope + ",";  //No I18N
            }
            // Every scope is appended with a trailing comma, so one character is cut:
            // "openid,email," becomes "openid,email".
            reqScope = reqScope.substring(0, reqScope.length() - 1);
            responseTypeStr = responseTypeStr.replaceAll("\\+", " ");
            String[] responseTypeArray = responseTypeStr.split(" ");
            List<String> responseTypeList = new ArrayList<>(Arrays.asList(responseTypeArray));
            int responseTypeBit = getResponseTypeBit(responseTypeList);
            if (responseTypeBit == 0L) {
                throw new Exception(IDMOAuthErrorCode.INVALID_RESPONSE_TYPE.getI18nMsg());
            }
            // IMPLICIT_CONFIG_BITS is a mask of the response types the app allows, and every
            // requested bit must be in it. For example, a request for code plus id_token is
            // refused if the app allows only code.
            if ((allowedReponseTypes & responseTypeBit) != responseTypeBit) {
                throw new Exception(IDMOAuthErrorCode.DISABLED_RESPONSE_TYPE.getI18nMsg());
            }
            if ( IDMOAuthConstants.RESPONSE_MODE_TYPES.contains(responseModeStr) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_RESPONSE_MODE.getI18nMsg());
            } 
            // Tokens must not travel in the query string, so a response with a token or ID token
            // requires a mode other than query.
            if (isTokenResponseType(responseTypeBit) && "query".equals(responseModeStr)) { //No I18N
                throw new Exception(IDMOAuthErrorCode.INVALID_QUERY_RESPONSE_MODE.getI18nMsg());
            } 
            // The hashes stay null unless a code or access token is issued below. The ID token
            // then carries only the hashes of values actually returned in this response.
            String c_hash = null, at_hash = null;
            JSONObject userInfo = IDMOAuthHandler.getUserClaims(userId, appConfigId,null, IDMOAuthHandler.getOAuthAppAttributeList(appConfigId));
            // The literal bits 1, 2 and 4 are tested in this order so the code and access token,
            // with their c_hash and at_hash, exist before the ID token is generated from them.
            if((responseTypeBit & 1) == 1) {
                JSONObject authCodeObj = IDMOAuthUtils.generateAuthCode();
                String authCode = authCodeObj.getString("AUTH_CODE");
                c_hash = authCodeObj.getString("C_HASH");
                responseData.put("code", authCode); //No I18N
                // Each issued value is stored against the authorization id with its type, and with
                // its JTI for JWTs, so later token, userinfo and revoke calls can find it.
                IDMOAuthTokenHandler.addTokenDetails(authorizationId, authCode, "AUTHORIZATION_CODE", null);
            }
            if((responseTypeBit & 2) == 2) {
               JSONObject accessTokenObj = IDMOAuthUtils.generateAccessToken(appConfigId, clientId, accessTokenLifeTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
               String accessToken = accessTokenObj.getString("ACCESS_TOKEN");
               String jti  = accessTokenObj.getString("JTI");
               at_hash = accessTokenObj.getString("AT_HASH");
               responseData.put("token", accessToken);  //No I18N
               responseData.put("token_type", "bearer");    //No I18N
               // expires_in reports the configured lifetime as stored, without the scaling applied
               // in verifyAccessToken.
               responseData.put("expires_in", accessTokenLifeTime); //No I18N
               IDMOAuthTokenHandler.addTokenDetails(authorizationId, accessToken, "ACCESS_TOKEN", jti);
            } 
            if((responseTypeBit & 4) == 4) {
                JSONObject idTokenObj = IDMOAuthUtils.generateIDToken(appConfigId, clientId, nonceStr, c_hash , at_hash, requestParams.getString("AUTHENTICATED_TYPE"), requestParams.getLong("AUTHENTICATED_TIME"), userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
                String idToken = idTokenObj.getString("ID_TOKEN");
                String jti = idTokenObj.getString("JTI");
                responseData.put("id_token", idToken); //No I18N
                IDMOAuthTokenHandler.addTokenDetails(authorizationId, idToken, "ID_TOKEN", jti);
            }
            // state is echoed unchanged so the client can match the response to its request.
            if(requestData.has("state")) {
                responseData.put("state", requestData.getString("state"));  //No I18N
            }
            resultObj.put("RESPONSE_DATA", responseData);
            return resultObj;
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }
    }   
    
    /**
     * Issues tokens at the token endpoint for a client already authenticated as clientId. It
     * validates grant_type, loads authorization request details through the matching grant
     * handler, and always issues a new access token. An ID token is added when SCOPE contains
     * openid, and a refresh token when it contains offline_access and refresh tokens are enabled.
     * Failures are returned as an "error" object rather than thrown.
     */
    public static JSONObject getOauthToken(HttpServletRequest request, String clientId) {
        JSONObject resultObj = new JSONObject();
        try {
            String grantType = request.getParameter("grant_type");
            JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(clientId);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
            Long accessTokenLifeTime = oauthConfigProps.getLong("ACCESS_TOKEN_LIFE_TIME");
            
            if (grantType==null) {
                throw new Exception(IDMOAuthErrorCode.NO_GRANT_TYPE.getI18nMsg());
            } 
            // Membership in TOKEN_GRANT_TYPES_ALLOWED is checked before dispatch. Only
            // authorization_code and refresh_token load request details below.
            if (Arrays.asList(IDMOAuthConstants.TOKEN_GRANT_TYPES_ALLOWED).contains(grantType) == false) {
                throw new Exception(IDMOAuthErrorCode.INVALID_GRANT_TYPE.getI18nMsg());
            }

            JSONObject requestBufferData = new JSONObject();

            if (grantType.equals("authorization_code")) {
                requestBufferData = handleAuthorizationCodeGrant(request);
                // Binds the code to the authenticated client: a code issued for another app config
                // is refused even though the code itself is valid.
                if (requestBufferData.getLong("APP_CONFIG_ID") != appConfigId.longValue()) {
                    throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZATION_CODE.getI18nMsg());
                }
            } else if (grantType.equals("refresh_token")) {
                requestBufferData = handleRefreshTokenGrant(request, refreshTokenStatus);
            } 
            resultObj.put("token_type", "Bearer");
            resultObj.put("expires_in",  accessTokenLifeTime);
            Long authorizationId = requestBufferData.getLong("AUTHORIZATION_ID");
            String scope = requestBufferData.getString("SCOPE");
            String authType = requestBufferData.getString("AUTHENTICATED_TYPE");
            Long authTime = requestBufferData.getLong("AUTHENTICATED_TIME");
            Long userId = requestBufferData.getLong("USER_ID");
            String nonceStr = requestBufferData.optString("nonce", null);
            JSONObject userInfo = IDMOAuthHandler.getUserClaims(userId, appConfigId, null, IDMOAuthHandler.getOAuthAppAttributeList(appConfigId));
            // The stored SCOPE is split on single spaces here, and a scope is matched only when it
            // appears as its own element.
            List scopeList = Arrays.asList(scope.split(" "));
            JSONObject accessTokenObj = IDMOAuthUtils.generateAccessToken(appConfigId, clientId, accessTokenLifeTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
            String accessToken = accessTokenObj.getString("ACCESS_TOKEN");
            String jti = accessTokenObj.getString("JTI");
            String at_hash = accessTokenObj.getString("AT_HASH");
            resultObj.put("access_token", accessToken);
            IDMOAuthTokenHandler.addTokenDetails(authorizationId, accessToken, "ACCESS_TOKEN", jti);
            if(scopeList.contains("openid")) {
                // The ID token from the token endpoint carries at_hash for the new access token
                // but no c_hash, and reuses the nonce and authentication type and time stored with
                // the authorization.
                JSONObject idTokenObj = IDMOAuthUtils.generateIDToken(appConfigId, clientId, nonceStr, null, at_hash, authType, authTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
                String idToken = idTokenObj.getString("ID_TOKEN");
                jti = idTokenObj.getString("JTI");
                resultObj.put("id_token", idToken);
                IDMOAuthTokenHandler.addTokenDetails(authorizationId, idToken, "ID_TOKEN", jti);
            } 
            if(scopeList.contains("offline_access") && refreshTokenStatus) {
                String refreshToken = null;
                // A new refresh token is created and stored only for non-refresh grants. On a
                // refresh_token grant the presented token is returned again, so it stays usable
                // for later refreshes.
                if(!grantType.equals("refresh_token")) {
                    JSONObject refreshTokenObj = IDMOAuthUtils.generateRefreshToken();
                    refreshToken = refreshTokenObj.getString("REFRESH_TOKEN");
                    IDMOAuthTokenHandler.addRefreshTokenDetails(authorizationId, refreshToken);
                } 
                resultObj.put("refresh_token", refreshToken!=null?refreshToken:request.getParameter("refresh_token"));
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getOauthToken :: "+e.getMessage(), e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", e.getMessage());
                resultObj.put("error", errorObj);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred at getOauthToken :: "+e.getMessage(), e);
            }
        }
        return resultObj;
    }
    
    /**
     * Revokes an access or refresh token named by the token and token_type_hint parameters, both
     * of which are required; the hint must be access_token or refresh_token, in any case. A token
     * that is not valid is skipped without an error, so the result is an empty object both when a
     * token was deleted and when nothing matched.
     */
    public static JSONObject revokeToken(HttpServletRequest request, String clientId) {
        JSONObject resultObj = new JSONObject();
        try {
            if(request.getParameter("token") == null || request.getParameter("token_type_hint") == null) {
                throw new Exception(IDMOAuthErrorCode.MISSING_PARAMS_REVOKE.getI18nMsg());
            }
            String token = request.getParameter("token");
            String tokenTypeHint = request.getParameter("token_type_hint");
            if(!(tokenTypeHint.equalsIgnoreCase("access_token") || tokenTypeHint.equalsIgnoreCase("refresh_token"))) {
                throw new Exception(IDMOAuthErrorCode.INVALID_TOKEN_TYPE_REVOKE.getI18nMsg());
            }
            // Maps the hint to the stored token type: "access_token" gives ACCESS_TOKEN and
            // "refresh_token" gives REFRESH_TOKEN.
            String tokenType = tokenTypeHint.equalsIgnoreCase("access_token")? "ACCESS_TOKEN" : "REFRESH_TOKEN";
            if(IDMOAuthTokenHandler.isValidToken(token, tokenType, null)) {
                IDMOAuthTokenHandler.deleteTokenDetails(token, tokenType);
            }
        } catch (Exception e) { 
            LOGGER.log(Level.SEVERE, "Error Occurred at revoking token :: "+e.getMessage(), e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", e.getMessage());
                resultObj.put("error", errorObj);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred at revoking token :: "+e.getMessage(), e);
            }
        }
        return resultObj;
    }
    
    /**
     * Builds the userinfo response for the authorization's user. It finds the claims granted by
     * the authorization's space-separated SCOPE for the user's directory type, then resolves their
     * values through the app's attribute mapping. Every requested claim appears in the result; a
     * claim whose value is empty or missing is given the user's "sub" value, or "" if that is
     * absent too.
     */
    public static JSONObject getUserInfo(Long userId, Long authorizationId)  {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestBufferDetails = IDMOAuthHandler.getOauthRequestDetails(authorizationId);
            String scopes = requestBufferDetails.getString("SCOPE");
            String[] scopeArray = scopes.split(" ");
            JSONObject userDetails = IDMAPIFactory.getIdmApplicationsImpl().getUserDetails(userId);
            Long dirTypeId = userDetails.optLong("DIRECTORY_TYPE_ID");
            JSONObject requestedClaims = IDMOAuthHandler.getScopeClaims(requestBufferDetails.getLong("APP_CONFIG_ID"),dirTypeId, scopeArray);
            Long appId = IDMAppHandler.getAppIdFromAppConfigId(requestBufferDetails.getLong("APP_CONFIG_ID"));
            JSONObject oauthProps = IDMOAuthHandler.getOAuthProps(appId);
            // The attribute mapping comes from the app's DEFAULT_APP_ATTRIB_MAPPING when OAuth
            // properties exist, otherwise from the default mapping, and is parsed as JSON text
            // either way.
            JSONObject appAttributes =  new JSONObject(oauthProps != null? oauthProps.optString("DEFAULT_APP_ATTRIB_MAPPING") : IDMOAuthHandler.getDefaultOAuthMappingAttribute());
            JSONObject userClaims = IDMOAuthHandler.getUserClaims(userId, requestBufferDetails.getLong("APP_CONFIG_ID"), requestedClaims, appAttributes);
            Iterator<String> claimsItr = requestedClaims.keys();
            while(claimsItr.hasNext()) {
                String claimKey = claimsItr.next();
                if(!userClaims.optString(claimKey, "").equals("")) {
                    resultObj.put(claimKey, userClaims.get(claimKey));
                }  else {
                    resultObj.put(claimKey, userClaims.optString("sub", ""));
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getUserInfo :: ", e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", e.getMessage());
                resultObj.put("error", errorObj);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred at getUserInfo :: ",e);
            }
        }
        return resultObj;
    }
    
    /**
     * Publishes the app config's current signing key as a JWK set {"keys": [key]} for RS
     * algorithms only. Other algorithms produce an "error" object with INVALID_KEY_ALGORITHM. When
     * no current key exists, or any step fails, an empty object is returned.
     */
    public static JSONObject getJWKS(String oauthConfigIdentifier) {
        JSONObject keySet = new JSONObject();
        try {
            JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            String algorithm = oauthConfigProps.getString("ALGORITHM");
            if(algorithm.startsWith("RS")) {   //No I18N
                JSONObject keysInfo = IDMOAuthHandler.getCurrentKeyInfo(appConfigId);
                if (keysInfo != null && keysInfo.length() > 0) { 
                    String publicKeyStr = keysInfo.getString("PUBLIC_KEY");
                    // PUBLIC_KEY is stored as standard Base64 of an X.509 SubjectPublicKeyInfo
                    // encoding, which X509EncodedKeySpec expects.
                    byte[] data = Base64.getDecoder().decode(publicKeyStr.getBytes());
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(data));
                    // The JWK is marked for signature use and carries the key's KID and its
                    // ALGORITHM from the key record, not from the config. This lets clients select
                    // the key by the kid in a token header.
                    JWK jwk = new RSAKey.Builder(publicKey).keyUse(KeyUse.SIGNATURE).keyID(keysInfo.getString("KID")).algorithm(new Algorithm(keysInfo.getString("ALGORITHM"))).build();
                    // The Nimbus JWK is converted to org.json through its JSON text so it fits the
                    // rest of this class's org.json responses.
                    JSONObject key = new JSONObject(jwk.toJSONString());
                    JSONArray keys = new JSONArray().put(key);
                    keySet.put("keys", keys);
                }
            } else {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", IDMOAuthErrorCode.INVALID_KEY_ALGORITHM.getI18nMsg());
                keySet.put("error", errorObj);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getJWKS :: ", e);
        }
        return keySet;
    }
 
     /**
      * Splits a request path into OAUTH_ACTION and CONFIG_IDENTIFIER. Normally these are the last
      * two segments: "/oauth/abc/token" becomes ["oauth", "abc", "token"], giving action "token"
      * and identifier "abc". Paths ending in ".well-known/openid-configuration" are shifted by
      * one: "/oauth/abc/.well-known/openid-configuration" gives action ".well-known" and
      * identifier "abc".
      */
     public static JSONObject getURLPaths(String requestUrlPath) {
        // The first character is assumed to be "/" and dropped so that split does not produce an
        // empty first segment; this runs outside the try, so an empty path throws to the caller.
        requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
        String[] urlPathList = requestUrlPath.split("/");
        int urlPathListLength = urlPathList.length;
        JSONObject urlPaths = new JSONObject();
        String oauthAction = null;
        String configIdentifier = null;
        try {
            if(requestUrlPath.endsWith(".well-known/openid-configuration")) {
                oauthAction = urlPathList[urlPathListLength - 2];
                configIdentifier = urlPathList[urlPathListLength - 3];
            } else {
                oauthAction = urlPathList[urlPathListLength - 1];
                configIdentifier = urlPathList[urlPathListLength - 2];
            }
            urlPaths.put("OAUTH_ACTION", oauthAction);
            urlPaths.put("CONFIG_IDENTIFIER", configIdentifier);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Unable to process the request URL :: ", e);
        }
        return urlPaths;
    }
}
