/*
 * Holds the string keys, parameter names, endpoint segments and bit values used by OAuth and
 * OpenID Connect code, as static constants with no methods or state. Nested classes group the
 * values by concern: endpoint paths, request parameter names, token kinds, response modes and
 * types, scopes, client authentication methods and discovery document keys. Several concepts
 * appear in parallel forms, such as a lower-case wire string, a display label and a power-of-two
 * bit, and each form is an independent literal that is not derived from the others. The string
 * arrays list the request parameters that are required or allowed and the configuration property
 * keys grouped for different uses.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth;

import java.util.Arrays;
import java.util.List;

public class IDMOAuthConstants {
    /* OAuth Config Properties in master Table*/
    public static final String CLIENT_ID                                    ="CLIENT_ID";
    /**
     * For the two client keys, the constant name and its value are the same. For the keys below,
     * the OAUTH_ prefix appears only in the constant name, so the stored key is the value, for
     * example ALGORITHM.
     */
    public static final String CLIENT_SECRET                                ="CLIENT_SECRET";
    public static final String OAUTH_ALGORITHM                              ="ALGORITHM";

    /**
     * The value IS_REFRESH_TOKEN_ENABLED is the same string that OAUTH_CONFIG_PROPS and
     * APP_CONFIG_PROPS list, so a lookup by this constant reads the same property as one driven by
     * those arrays.
     */
    public static final String OAUTH_REFRESH_TOKEN_ENABLED                  ="IS_REFRESH_TOKEN_ENABLED";
    public static final String OAUTH_ACCESS_TOKEN_LIFE_TIME                 ="ACCESS_TOKEN_LIFE_TIME";
    /**
     * The stored key is CLIENT_AUTHENTICATION_METHOD, which is also listed in OAUTH_CONFIG_PROPS,
     * APP_CONFIG_PROPS and OAUTH_DEFAULT_REPLACEABLE_PROPS.
     */
    public static final String OAUTH_TOKEN_ENDPOINT_AUTH_METHOD             ="CLIENT_AUTHENTICATION_METHOD";
    public static final String OAUTH_LOGIN_REDIRECT_URI                     ="LOGIN_REDIRECT_URI";
    public static final String OAUTH_LOGOUT_REDIRECT_URI                    ="LOGOUT_REDIRECT_URI";

    /* String which can be used to generate the oAuth client ID and Client secret */
    public static final String RANDOM_ALPHA_CAPS                            ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String RANDOM_ALPHA_SMALL                           ="abcdefghijklmnopqrstuvwxyz";
    public static final String RANDOM_NUMBERS                               ="0123456789";
    /**
     * Hyphen and underscore are unreserved characters in URLs, so a value built only from these
     * four pools needs no percent-encoding. The pools hold 26 + 26 + 10 + 2 = 64 characters, so
     * each character drawn uniformly from them adds 6 bits.
     */
    public static final String RANDOM_SPECIAL_CHAR                          ="-_";

    /*Grant Type Supported*/
    public static final String[] AUTHORIZE_ENDPOINT_REQUIRED_PARAMS=new String[]{"response_type","client_id","redirect_uri"};
    public static final String[] AUTHORIZED_REQUEST_PARAMS = new String[] {"response_type" , "client_id","redirect_uri", "scope","nonce","response_mode", "code_challenge","code_challenge_method","state"}; /*To check side client sends any other parameters other than  specified parameters.*/
    /**
     * These are the same two strings as GrantType below, kept as a separate literal array.
     */
    public static final String[] TOKEN_GRANT_TYPES_ALLOWED = new String[]{"authorization_code","refresh_token"};
    /**
     * The authorization_code grant goes with redirect_uri and code, and the refresh grant needs
     * only refresh_token.
     */
    public static final String[] TOKEN_AUTHCODE_GRANT_TYPE =new String[]{"redirect_uri","code"};
    public static final String[] TOKEN_REFRESH_TOKEN_GRANT_TYPE=new String[]{"refresh_token"};

    /*Client authentication types */
    public static class TokenClientAuthType {
        /**
         * The values are distinct powers of two, so several methods fit in one Long by OR. For
         * example, BASIC plus PKCE is 1 | 8 = 9, and (9 & 2) == 0 shows that POST is not set.
         */
        public static final Long CLIENT_SECRET_BASIC        = 1L;
        public static final Long CLIENT_SECRET_POST         = 2L;
        public static final Long CLIENT_SECRET_JWT          = 4L;
        public static final Long PKCE_CODE_CHALLENGE        = 8L;
        /**
         * All five bits together make 31, the largest value any combination of these methods can
         * take.
         */
        public static final Long PRIVATE_KEY_JWT            = 16L;
    }

    public static class ClientAuthMethod {
        /**
         * These are the lower-case wire names, in the same order as the bits in
         * TokenClientAuthType.
         */
        public static final String CLIENT_SECRET_BASIC       ="client_secret_basic";
        public static final String CLIENT_SECRET_POST        ="client_secret_post";
        public static final String CLIENT_SECRET_JWT         ="client_secret_jwt";
        public static final String PKCE_CODE_CHALLENGE       ="pkce_code_challenge";
        public static final String PRIVATE_KEY_JWT           ="private_key_jwt";
    }

    public static class LargeClientAuthMethod {

        /**
         * These are display labels for the same five methods. They use spaces and mixed case where
         * ClientAuthMethod uses underscores, so "Private key JWT" does not match private_key_jwt
         * even when case is ignored, and converting between them needs an explicit mapping.
         */
        public static final String CLIENT_SECRET_BASIC       ="Client Secret Basic";
        public static final String CLIENT_SECRET_POST        ="Client Secret Post";
        public static final String CLIENT_SECRET_JWT         ="Client Secret JWT";
        public static final String PKCE_CODE_CHALLENGE       ="PKCE Code Challenge";
        public static final String PRIVATE_KEY_JWT           ="Private key JWT";
    }

    /*OAuth Key File Constants */
    class Key {
        /**
         * The nested class is package-private, so only this package can reach these names. ALG and
         * KID repeat the top-level values, but TYPE here is upper-case while the top-level TYPE is
         * lower-case.
         */
        public static final String ALG                    ="alg";
        public static final String KID                    ="kid";
        public static final String TYPE                   ="TYPE";
    }

    /*Resource Server Endpoints*/
    public static class OAuthEndpoint{
        /**
         * These are bare segments with no leading slash. Joined onto OAUTH_ISSUER_PATH, which
         * already ends in a slash, token gives /sso/oauth/token.
         */
        public static final String AUTHORIZE                                ="authorize";
        public static final String TOKEN                                    ="token";
        public static final String USERINFO                                 ="userinfo";
        public static final String KEYS                                     ="keys";
        public static final String REVOKE                                   ="revoke";
        /**
         * This is the OpenID Connect discovery path; the prefix constant below equals its first
         * segment.
         */
        public static final String WELL_KNOWN_CONFIGURATION                 =".well-known/openid-configuration";
        public static final String IDP_INITIATION                           ="idpinit";
        public static final String WELL_KNOWN_CONFIGURATION_PATH_PREFIX     =".well-known";
        public static final String WELL_KNOWN_CONFIGURATION_COMMON_PATH     ="common";
    }

    /*OAuth Key Algorithm Constants*/
    public static class OAuthKeyAlgorithm{
        /**
         * HS256 is an HMAC signed with a shared secret. The RS values are RSA signatures over
         * SHA-256, SHA-384 or SHA-512, checked with a public key. All four are JWS alg names.
         */
        public static final  String HS256               = "HS256";
        public static final  String RS256               = "RS256";
        public static final  String RS384               = "RS384";
        public static final  String RS512               = "RS512";
    }

    /* OAuth Authorization/ Access/ Refresh/ ID Token*/
    public static class Token{
        /**
         * Upper-case token kind names. ID_TOKEN matches ResponseType.ID_TOKEN only when case is
         * ignored.
         */
        public static final String AUTHORIZATION_CODE   ="AUTHORIZATION_CODE";
        public static final String ACCESS_TOKEN         ="ACCESS_TOKEN";
        public static final String ID_TOKEN             ="ID_TOKEN";
        public static final String REFRESH_TOKEN        ="REFRESH_TOKEN";
    }

    public static class ResponseMode{
        /**
         * These are the three response_mode values. RESPONSE_MODE_TYPES below lists them in the
         * order query, fragment, form_post.
         */
        public static final String QUERY                ="query";
        public static final String FORM_POST            ="form_post";
        public static final String FRAGMENT             ="fragment";
    }

    public static class ResponseType{
        /**
         * Each constant is a single response_type value. A request may send several values
         * separated by spaces, such as "code id_token", and that whole string equals none of these
         * constants.
         */
        public static final String CODE                     ="code";
        public static final String TOKEN                    ="token";
        public static final String ID_TOKEN                 ="id_token";
    }

    public static class LargeResponseType{
        /**
         * These are display labels. ID_Token keeps its underscore, so it equals
         * ResponseType.ID_TOKEN only when case is ignored.
         */
        public static final String CODE                     ="Code";
        public static final String TOKEN                    ="Token";
        public static final String ID_TOKEN                 ="ID_Token";
    }

    public static class ResponseTypeBit{
        /**
         * These bits let a combination of response types fit in one Long. For example, code plus
         * id_token is 1 | 4 = 5, and all three together make 7.
         */
        public static final Long CODE                     		=1L;
        public static final Long TOKEN                    		=2L;
        public static final Long ID_TOKEN                 		=4L;
    }

    public static class GrantType{
        public static final String AUTHORIZATION_CODE   ="authorization_code";
        public static final String REFRESH_TOKEN        ="refresh_token";
    }

    public static class Scope{
        public static final String OPENID               ="openid";
        public static final String EMAIL                ="email";
        public static final String PROFILE              ="profile";
        /**
         * Neither none nor offline_access is in OAUTH_OPENID_SCOPES, and neither has a bit in
         * ScopeBits.
         */
        public static final String NONE					="none";
        public static final String OFFLINE_ACCESS		="offline_access";
    }
 
    public static class ScopeBits{
        /**
         * NONE is 0, so it is not a flag: OR-ing it in changes nothing, and masking with it always
         * gives 0. For example, openid plus email is 1 | 2 = 3.
         */
        public static final Long NONE               = 0L;
        public static final Long OPENID             = 1L;
        public static final Long EMAIL              = 2L;
        public static final Long PROFILE            = 4L;
    }
    
    /**
     * Arrays.asList gives a fixed-size list, so set works but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> RESPONSE_MODE_TYPES = Arrays.asList(ResponseMode.QUERY,ResponseMode.FRAGMENT,ResponseMode.FORM_POST);
    /**
     * The order here is email, profile, openid, while OAUTH_SCOPE_BITS lists openid first.
     */
    public static final List<String> OAUTH_OPENID_SCOPES = Arrays.asList(Scope.EMAIL,Scope.PROFILE,Scope.OPENID);

    public static class AuthorizeEndpointParams {
        /**
         * Leaving out client_secret, these nine names are the same strings as
         * AUTHORIZED_REQUEST_PARAMS, which is a separate literal array.
         */
        public static final String CLIENT_ID                ="client_id";
        public static final String CLIENT_SECRET            ="client_secret";
        public static final String REDIRECT_URI             ="redirect_uri";
        public static final String RESPONSE_TYPE            ="response_type";
        public static final String SCOPE                    ="scope";
        public static final String NONCE                    ="nonce";
        public static final String RESPONSE_MODE            ="response_mode";
        public static final String CODE_CHALLENGE           ="code_challenge";
        public static final String CODE_CHALLENGE_METHOD    ="code_challenge_method";
        public static final String STATE                    ="state";
    }

    // token endpoint
    public static class TokenEndpointParams{
        /**
         * client_assertion and client_assertion_type carry the signed JWT used by the two JWT
         * client authentication methods. code_verifier answers the code_challenge sent to the
         * authorize endpoint.
         */
        public static final String CLIENT_ID                 ="client_id";
        public static final String CLIENT_SECRET             ="client_secret";
        public static final String REDIRECT_URI              ="redirect_uri";
        public static final String GRANT_TYPE                ="grant_type";
        public static final String CODE_VERIFIER             ="code_verifier";
        public static final String CLIENT_ASSERTION          ="client_assertion";
        public static final String CLIENT_ASSERTION_TYPE     ="client_assertion_type";
        public static final String CODE                      ="code";
        public static final String REFRESH_TOKEN             ="refresh_token";
    }

    public static class TokenRevokeEndpointParams{
        /**
         * token and token_type_hint are the revocation request parameters, and the hint takes one
         * of the two values below.
         */
        public static final String TOKEN                            ="token";
        public static final String TOKEN_TYPE_HINT                  ="token_type_hint";
        public static final String TOKEN_TYPE_ACCESS_TOKEN          ="access_token";
        public static final String TOKEN_TYPE_REFRESH_TOKEN         ="refresh_token";
    }

    public static class OauthIdpDetails{
        public static final String OAUTH_CLIENT_ID                  ="OAUTH_CLIENT_ID";
        public static final String OAUTH_CLIENT_SECRET              ="OAUTH_CLIENT_SECRET";
        public static final String OAUTH_ISSUER                     ="OAUTH_ISSUER";
        public static final String OAUTH_CONFIG_IDENTIFIER          ="OAUTH_CONFIG_IDENTIFIER";
        public static final String OAUTH_AUTHORIZATION_ENDPOINT     ="OAUTH_AUTHORIZATION_ENDPOINT";
        public static final String OAUTH_TOKEN_ENDPOINT             ="OAUTH_TOKEN_ENDPOINT";
        public static final String OAUTH_USER_ENDPOINT              ="OAUTH_USER_ENDPOINT";
        public static final String OAUTH_KEY_ENDPOINT               ="OAUTH_KEY_ENDPOINT";
        public static final String OAUTH_TOKEN_REVOKE_ENDPOINT      ="OAUTH_TOKEN_REVOKE_ENDPOINT";
        public static final String WELL_KNOWN_CONFIGURATION_LINK    ="WELL_KNOWN_CONFIGURATION_LINK";
        public static final String WELL_KNOWN_CONFIGURATION_URL     ="WELL_KNOWN_CONFIGURATION_URL";
    }

    /* Code challenge methods*/
    public static class CodeChallengeMethod{
        /**
         * With plain, the challenge is the verifier itself. With S256, the challenge is the
         * base64url encoding of the SHA-256 digest of the verifier.
         */
        public static final String PLAIN = "plain";
        public static final String S256 = "S256";
    }

    /* Well Known Configuration*/
    public static class WellKnownConfiguration {
        /**
         * These are the keys of the discovery document. Some constant names differ from their
         * values: USER_ENDPOINT is userinfo_endpoint and TOKEN_REVOKE_ENDPOINT is
         * revocation_endpoint.
         */
        public static final String ISSUER                      ="issuer";
        public static final String AUTHORIZATION_ENDPOINT      ="authorization_endpoint";
        public static final String TOKEN_ENDPOINT              ="token_endpoint";
        public static final String USER_ENDPOINT               ="userinfo_endpoint";
        public static final String TOKEN_REVOKE_ENDPOINT       ="revocation_endpoint";
        public static final String JWKS_URI                    ="jwks_uri";
        public static final String RESPONSE_TYPES_SUPPORTED    ="response_types_supported";
        public static final String RESPONSE_MODES_SUPPORTED    ="response_modes_supported";
        public static final String GRANT_TYPES_SUPPORTED       ="grant_types_supported";
        public static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED ="id_token_signing_alg_values_supported";
        public static final String SCOPES_SUPPORTED ="scopes_supported";
        public static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED ="token_endpoint_auth_methods_supported";
        public static final String SUBJECT_TYPES_SUPPORTED ="subject_types_supported";
    }

    public static class SubjectTypesSupported{
        /**
         * public is the only subject type listed; under it a user gets the same sub value for
         * every client.
         */
        public static final String PUBLIC ="public";
    }

    /**
     * This class contains attributes being used in Authorized or un-authorized jwt token
     */
    public static class User {
        // Public attributes
        public static final String EMAIL = "email";
        /**
         * These are lower-case claim names. SUB equals the top-level SUB, while the top-level
         * EMAIL_ID and NAME are upper-case keys.
         */
        public static final String NAME = "name";
        public static final String SUB = "sub";
        public static final String UID = "uid";

    }

    /*Operations*/
    public static final Long[] OAUTH_TOKEN_GRANT_TYPE_BITS  =new Long[]{1L,2L,4L};
    /**
     * This array is built from ScopeBits without NONE, so each element has exactly one bit set;
     * the array above it holds bare literals instead.
     */
    public static final Long[] OAUTH_SCOPE_BITS             =new Long[]{ScopeBits.OPENID,ScopeBits.EMAIL,ScopeBits.PROFILE};
    /**
     * This lists all five client authentication bits in ascending order, and OR-ing every element
     * gives 31.
     */
    public static final Long[] OAUTH_CLIENT_AUTH_MODE_BITS  =new Long[]{TokenClientAuthType.CLIENT_SECRET_BASIC,TokenClientAuthType.CLIENT_SECRET_POST,TokenClientAuthType.CLIENT_SECRET_JWT,TokenClientAuthType.PKCE_CODE_CHALLENGE,TokenClientAuthType.PRIVATE_KEY_JWT};

    /* OAUth Configuration Params Data */
    public static final String OAUTH_KEY_ALGORITHM  ="OAUTH_KEY_ALGORITHM";
    /**
     * OAUTH_SCOPE and SCOPE are different keys, and only SCOPE appears in the arrays below.
     */
    public static final String OAUTH_SCOPE          ="OAUTH_SCOPE";
    public static final String OAUTH_SSO_LOGIN      ="OAUTH_SSO_LOGIN";
    public static final String SCOPE                ="SCOPE";

    /* OAUth Configuration Params Data Array*/
    public static final String[] OAUTH_CONFIG_PARAMS=new String[]{"OAUTH_CLIENT_SECRET","OAUTH_CLIENT_ID","IS_OAUTH_ENABLED","OAUTH_KEY_ALGORITHM","SELECTED_OAUTH_FLOW","OAUTH_GRANT_TYPES","REFRESH_TOKEN_STATUS","OAUTH_AUTH_METHOD","SCOPE"};
    /**
     * This array holds CLIENT_ID and CLIENT_SECRET, which OAUTH_UPDATE_CONFIG_PROPS leaves out,
     * and every key of that update array is also in this one.
     */
    public static final String[] OAUTH_CONFIG_PROPS=new String[]{"CLIENT_ID","CLIENT_SECRET","ACCESS_TOKEN_LIFE_TIME","IMPLICIT_CONFIG_BITS","CLIENT_AUTHENTICATION_METHOD","OAUTH_CONFIG_IDENTIFIER","IDP_INITIATE_URL","IS_IDP_INITIATED_FLOW","ACCESS_TOKEN_LIFE_TIME","JWKS_URL","IS_REFRESH_TOKEN_ENABLED","TOKEN_ENDPOINT_KEY","TOKEN_ENDPOINT_KID"};
    public static final String[] OAUTH_UPDATE_CONFIG_PROPS=new String[]{"IDP_INITIATE_URL","IS_IDP_INITIATED_FLOW","ACCESS_TOKEN_LIFE_TIME","JWKS_URL","IS_REFRESH_TOKEN_ENABLED"};
    /**
     * ALGORITHM, LOGIN_REDIRECT_URI and LOGOUT_REDIRECT_URI are the same strings as
     * OAUTH_ALGORITHM and the two redirect constants at the top.
     */
    public static final String[] APP_CONFIG_PROPS=new String[]{"IDP_INITIATE_URL","IMPLICIT_CONFIG_BITS","CLIENT_AUTHENTICATION_METHOD","IS_IDP_INITIATED_FLOW","ACCESS_TOKEN_LIFE_TIME","JWKS_URL","IS_REFRESH_TOKEN_ENABLED","OAUTH_CONFIG_IDENTIFIER","LOGIN_REDIRECT_URI","LOGOUT_REDIRECT_URI","ALGORITHM","SCOPE"};
    /**
     * This C-style declarator still gives a String[]. All eight keys are in APP_CONFIG_PROPS,
     * which adds the four keys IMPLICIT_CONFIG_BITS, CLIENT_AUTHENTICATION_METHOD,
     * IS_REFRESH_TOKEN_ENABLED and ALGORITHM.
     */
    public static final String APP_CONFIG_CLIENT_PROPS[]={"IDP_INITIATE_URL","IS_IDP_INITIATED_FLOW","ACCESS_TOKEN_LIFE_TIME","JWKS_URL","OAUTH_CONFIG_IDENTIFIER","LOGIN_REDIRECT_URI","LOGOUT_REDIRECT_URI","SCOPE"};
    /**
     * Each of these seven keys also appears in APP_CONFIG_PROPS.
     */
    public static final String[] OAUTH_DEFAULT_REPLACEABLE_PROPS=new String[]{"ACCESS_TOKEN_LIFE_TIME","CLIENT_AUTHENTICATION_METHOD","IMPLICIT_CONFIG_BITS","IS_REFRESH_TOKEN_ENABLED","ALGORITHM","IDP_INITIATE_URL","JWKS_URL"};

    /*Common Constants for fetching the apps attributes*/
    public static final String  OAUTH_REQUEST_COOKIE="OAUTH_REQUEST_ID";
    /**
     * SHA-256 is the standard algorithm name that java.security.MessageDigest.getInstance accepts.
     */
    public static final String  SHA_256             ="SHA-256";
    /**
     * The issuer path is absolute. The link form is relative and climbs one directory first, so
     * from a page at /app/page it resolves to /sso/oauth/.
     */
    public static final String  OAUTH_ISSUER_PATH   ="/sso/oauth/";
    public static final String  OAUTH_ISSUER_LINK   ="../sso/oauth/";

    /* OAuth Response Form/Error Jsp Path */
    public static final String OAUTH_RESP_ERROR_JSP_PATH ="OAUTH_RESP_ERROR_JSP_PATH";
    public static final String OAUTH_RESP_FORM_JSP_PATH  ="OAUTH_RESP_FORM_JSP_PATH";

    /**
     * error and error_description are the OAuth error response fields, while ERROR_STATUS_CODE is
     * an upper-case key and not a protocol field.
     */
    public static final String ERROR_MESSAGE             ="error_description";
    public static final String ERROR_STATUS_CODE         ="ERROR_STATUS_CODE";
    public static final String ERROR                     ="error";


    public static final String OAUTH_IDP                 ="IDP";
    public static final String OAUTH_SP                  ="SP";

	/**
	 * HTTP header names are matched without regard to case, so a client may send these headers in
	 * a different case.
	 */
	public static final String CONTENT_TYPE              ="Content-Type";
	public static final String ACCEPT                    ="Accept";

    public static final String RESPONSE_TYPE             ="RESPONSE_TYPE";
    public static final String REDIRECT_URI              ="REDIRECT_URI";

    /**
     * In JWT, iat and exp count seconds since the epoch, so a value from
     * System.currentTimeMillis() must be divided by 1000 first.
     */
    public static final String IAT              ="iat";    
    public static final String EXP              ="exp";
    public static final String ISS              ="iss";
    public static final String JTI              ="jti";
    public static final String AUD              ="aud";
    public static final String VER              ="ver";
    public static final String AMR              ="amr";
    public static final String CID              ="cid";
    public static final String SCP				="scp";
    public static final String ISA				="isa";
    public static final String SUB			    ="sub";
    public static final String PREFERRED_USERNAME ="preferred_username";
    public static final String ALG				  ="alg";
    public static final String KID				  ="kid";
    public static final String TYPE				  ="type";
    /**
     * auth_time is also in seconds. c_hash and at_hash are the base64url encoding of the left half
     * of the digest of the code or access token, so for RS256 they cover the first 16 bytes of its
     * SHA-256 digest.
     */
    public static final String AUTH_TIME		  ="auth_time";
    public static final String C_HASH			  ="c_hash";
    public static final String AT_HASH			  ="at_hash";
    /**
     * This is the same string as AuthorizeEndpointParams.NONCE, because the nonce from the
     * authorize request comes back as an ID token claim.
     */
    public static final String NONCE				  ="nonce";
    /**
     * These are upper-case keys, unlike the lower-case claim names above.
     */
    public static final String USER_ID            ="USER_ID";
    public static final String EMAIL_ID           ="EMAIL_ID";
    public static final String NAME               ="NAME";
    
    
    /**
     * These are upper-case forms of at_hash, c_hash and jti. AUTH_CODE has no lower-case
     * counterpart in this class.
     */
    public static final String LARGE_AT_HASH 	  ="AT_HASH";
    public static final String AUTH_CODE          ="AUTH_CODE";
    public static final String LARGE_C_HASH       ="C_HASH";
    public static final String LARGE_JTI 		  ="JTI";
}
