/*
 * Stores, looks up, disables and deletes OAuth access and ID token records and refresh token
 * records, and signs and verifies JWTs. Token rows are matched by token string plus type.
 * addTokenDetails stamps the generation time that isValidToken later checks against a validity
 * window, and disableTokenDetails clears STATUS so isValidToken stops matching while
 * getTokenDetails still finds the row. Refresh token rows are copied from the authorization
 * request buffer row. Signing uses either the client secret or the current RSA private key, and
 * both verifiers read the algorithm from the token's own header to choose a key. Most methods log
 * their exceptions and return a fallback value instead of throwing.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthErrorCode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONObject;

/**
 * To manage the requested token
 * 
 */
public class IDMOAuthTokenHandler {

	private static final Logger LOGGER = Logger.getLogger(IDMOAuthTokenHandler.class.getName());

	/**
	 * To add the value in IDMFOAuthTokenManager table
	 * 
	 * @param authorizationId
	 * @param token
	 * @param tokenType
	 * @param jti
	 */
	public static void addTokenDetails(Long authorizationId, String token, String tokenType, String jti) {
		try {
			// Builds a one-row data object. TOKEN_GEN_TIME is set to the current epoch
			// milliseconds so isValidToken can later measure the token's age against it. Failures
			// are only logged, so callers get no signal that the row was not stored.
			DataObject tokenManagerDO = CommonUtil.getPersistence().constructDataObject();
			Row tokenManagerRow = new Row("IDMFOAuthTokenManager");
			tokenManagerRow.set("AUTHORIZATION_ID", authorizationId);
			tokenManagerRow.set("TOKEN", token);
			tokenManagerRow.set("TOKEN_TYPE", tokenType);
			tokenManagerRow.set("TOKEN_GEN_TIME", System.currentTimeMillis());
			tokenManagerRow.set("JTI", jti);
			tokenManagerDO.addRow(tokenManagerRow);
			CommonUtil.getPersistence().add(tokenManagerDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
	}
		
	/**
	 * To getTokenDetails
	 * 
	 * @param token
	 * @param tokenType
	 * 			To differentiate Id_Token and Access_Token
	 * @throws Exception
	 */
	public static JSONObject getTokenDetails(String token, String tokenType) throws Exception {
		try {
			// Both the token string and its type must match, so the same token text stored under
			// another type is not returned. The result comes from the Criteria overload, which
			// gives an empty object when nothing matches.
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			return getTokenDetails(crit);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getTokenDetails :: ", e);			
		}
		return null;		
	}
	
	/**
	 * To get TokenDetails
	 * @param crit
	 * 		Criteria used to get tokenDetails
	 * @return
	 */
	public static JSONObject getTokenDetails(Criteria crit) {
		JSONObject tokenDetails = new JSONObject(); 
		try {
			// Only the first matching row is read. A failed query yields the same empty object as
			// a missing token, so an empty result does not tell the two apart.
			DataObject tokenDO = CommonUtil.getPersistence().get("IDMFOAuthTokenManager", crit);
			if(!tokenDO.isEmpty()) {
				Row row = tokenDO.getFirstRow("IDMFOAuthTokenManager");
				tokenDetails.put("AUTHORIZATION_ID", (Long) row.get("AUTHORIZATION_ID"));
				tokenDetails.put("TOKEN_GEN_TIME", (Long) row.get("TOKEN_GEN_TIME"));
				tokenDetails.put("STATUS", (Boolean) row.get("STATUS"));
				tokenDetails.put("TOKEN", (String) row.get("TOKEN"));
				tokenDetails.put("TOKEN_TYPE", (String) row.get("TOKEN_TYPE"));
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getTokenDetails :: ", e);			
		}
		return tokenDetails;
	}
	
	/**
	 * To deleteTokenDetails
	 * 
	 * @param token
	 * @param tokenType
	 * 			To differentiate Id_Token and Access_Token
	 */
	public static Boolean deleteTokenDetails(String token, String tokenType) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			// Returns true once the delete call finishes without an exception, even when no row
			// matched.
			CommonUtil.getPersistence().delete(crit);
			return true;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at deleteTokenDetails :: ", e);			
		}
		return false;		
	}
	
	
	/**
	 * To disableTokenDetails
	 * 
	 * @param token
	 * @param tokenType
	 * 			To differentiate Id_Token and Access_Token
	 */
	public static Boolean disableTokenDetails(String token, String tokenType) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));

			// This is a soft disable: the row is kept and only STATUS is set to false.
			// getTokenDetails still finds it, but isValidToken requires STATUS true and no longer
			// matches. When no row matches, the method still returns true.
			DataObject tokenDO = CommonUtil.getPersistence().get("IDMFOAuthTokenManager", crit);
			if(!tokenDO.isEmpty()) {
				Row row = tokenDO.getFirstRow("IDMFOAuthTokenManager");
				row.set("STATUS", false);
				tokenDO.updateRow(row);
				CommonUtil.getPersistence().update(tokenDO);
			}
			return true;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at deleteTokenDetails :: ", e);			
		}
		return false;		
	}
	
	/**
	 * To add RefreshTokenDetails
	 * @param authorizationId
	 * @param token
	 */
	public static void addRefreshTokenDetails(Long authorizationId, String token) {
		try {
			// The refresh token copies the user, entity, app config, authentication time and type,
			// and the raw request parameters from the buffered authorization request for
			// authorizationId. If that request row is absent, nothing is written and no error is
			// reported.
			DataObject authDO = CommonUtil.getPersistence().get("IDMFOAuthAuthorizationReqBuffer", new Criteria(Column.getColumn("IDMFOAuthAuthorizationReqBuffer", "AUTHORIZATION_ID"), authorizationId, 0));
			DataObject refreshTokenDO = new WritableDataObject();
			
			if(authDO.containsTable("IDMFOAuthAuthorizationReqBuffer")) {
				Row authRow = authDO.getFirstRow("IDMFOAuthAuthorizationReqBuffer");
				Row refreshTokenRow = new Row("IDMFOAuthRefreshTokenManager");
				refreshTokenRow.set("TOKEN", token);
				refreshTokenRow.set("TOKEN_GEN_TIME", System.currentTimeMillis());
				refreshTokenRow.set("USER_ID", authRow.get("USER_ID"));
				refreshTokenRow.set("ENTITY_ID", authRow.get("ENTITY_ID"));
				refreshTokenRow.set("APP_CONFIG_ID", authRow.get("APP_CONFIG_ID"));
				refreshTokenRow.set("AUTHENTICATED_TIME", authRow.get("AUTHENTICATED_TIME"));
				refreshTokenRow.set("AUTHENTICATED_TYPE", authRow.get("AUTHENTICATED_TYPE"));
				refreshTokenRow.set("REQUEST_PARAMS", authRow.get("REQUEST_PARAMS"));
				refreshTokenDO.addRow(refreshTokenRow);
				CommonUtil.getPersistence().add(refreshTokenDO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
	}
	
	/**
	 * To get RefreshTokenDetails
	 * @param refreshToken
	 * @return requestDetails
	 */
	public static JSONObject getRefreshTokenDetails(String refreshToken) {
		try {
			DataObject authDO = CommonUtil.getPersistence().get("IDMFOAuthRefreshTokenManager", new Criteria(Column.getColumn("IDMFOAuthRefreshTokenManager", "TOKEN"), refreshToken, 0));
			DataObject refreshTokenDO = new WritableDataObject();
			
			if(authDO.containsTable("IDMFOAuthRefreshTokenManager")) {
				Row refreshTokenRow = authDO.getFirstRow("IDMFOAuthRefreshTokenManager");
				JSONObject requestDetails = DBUtil.getRowAsJSON(refreshTokenRow);
				// REQUEST_PARAMS holds the original request as a JSON string and is parsed so
				// selected parameters can be returned as top-level keys. If the column is missing
				// or is not valid JSON, the exception path returns an empty object, the same as
				// for an unknown token.
				JSONObject requestParams = new JSONObject(requestDetails.getString("REQUEST_PARAMS"));
				
				// scope, response_type and redirect_uri are copied under upper-case keys, while
				// nonce keeps its lower-case name. Parameters absent from the request are not
				// added.
				if(requestParams.has("scope")) {
					requestDetails.put("SCOPE", requestParams.getString("scope"));
				}
				if(requestParams.has("response_type")) {
					requestDetails.put("RESPONSE_TYPE", requestParams.getString("response_type"));
				}
				if(requestParams.has("redirect_uri")) {
					requestDetails.put("REDIRECT_URI", requestParams.getString("redirect_uri"));
				}
				if(requestParams.has("nonce")) {
					requestDetails.put("nonce", requestParams.getString("nonce"));
				}
				return requestDetails;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
		return new JSONObject();
	}
	
	
	/**
	 * To check the isValidRefreshToken details
	 * 
	 * @param token
	 */
	public static Boolean isValidRefreshToken(String token) {
		try {
			// Validity here means only that a row with this token exists; age, status and client
			// are not checked.
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthRefreshTokenManager", "TOKEN"), token, 0);
			DataObject tokenDO = CommonUtil.getPersistence().get("IDMFOAuthRefreshTokenManager", crit);
			return !tokenDO.isEmpty();
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at isValidToken :: ", e);	
		}
		return false;		
	}
	/**
	 * To check the token details 
	 * 
	 * @param tokenType
	 * 			Either Access Token or ID Token
	 * @param validityTime
	 * 			Time to verify the token validity
	 */
	public static Boolean isValidToken(String token, String tokenType, Long validityTime) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			// Only enabled rows count, so a token disabled through disableTokenDetails fails here
			// even while it is still within its lifetime.
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "STATUS"), true, 0));
			if(validityTime != null) {
				// Example: with now at 10,000,000 ms and validityTime at 3,600,000 ms, the cutoff
				// is 6,400,000, and the row's TOKEN_GEN_TIME is compared with it. A null
				// validityTime skips the age check entirely.
				Long tokenLifespan = System.currentTimeMillis()-validityTime;
				// Only tokens generated within the validity window
				crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthTokenManager", "TOKEN_GEN_TIME"), tokenLifespan, 5));
			}
			
			DataObject tokenDO = CommonUtil.getPersistence().get("IDMFOAuthTokenManager", crit);
			return !tokenDO.isEmpty();
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at isValidToken :: ", e);	
		}
		return false;		
	}
	
	/**
	 * To generate JWT token with given payload and appConfigId
	 * @param payLoad
	 * @param appConfigId
	 * @return tokenStr
	 */
	public static String signToken(JSONObject payLoad, Long appConfigId) {
		String tokenStr = null;
		try {
			JwtBuilder tokenBuilder = Jwts.builder();
			tokenBuilder.setPayload(payLoad.toString());
			
			JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(appConfigId);
			String algorithm = oauthConfigProps.getString("ALGORITHM");
			
			// HS256 is used only when the config names exactly that algorithm. Any other value
			// falls through to the key-pair record, whose own ALGORITHM then replaces the config
			// value.
			if(algorithm.equals("HS256")) {
				String clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
				
				tokenBuilder.setHeaderParam("alg", algorithm);
				tokenBuilder.setHeaderParam("type", "JWT");
				
				// The HMAC key is the client secret's bytes in the platform default charset, and
				// both verifiers below derive their key the same way.
				byte[] secretByte = clientSecret.getBytes();
				SecretKey secretKey = new  SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.HS256.getJcaName());
			    
				tokenBuilder.signWith(SignatureAlgorithm.HS256, secretKey);
			} else {
				JSONObject keyInfo = IDMOAuthHandler.getCurrentKeyInfo(appConfigId);
				algorithm = keyInfo.getString("ALGORITHM");
				
				if(algorithm.startsWith("RS")) {
					// The private key is stored Base64-encoded in PKCS#8 form. Its kid is written
					// into the header so a verifier can pick the matching public key.
					String privateKeyStr = keyInfo.getString("PRIVATE_KEY");
			        byte[] data = Base64.getDecoder().decode((privateKeyStr.getBytes()));
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
					  
					tokenBuilder.setHeaderParam("alg", algorithm);
					tokenBuilder.setHeaderParam("kid", keyInfo.getString("KID"));
					tokenBuilder.setHeaderParam("type", "JWT");
					
					if(algorithm.equals("RS256")) {
						tokenBuilder.signWith(SignatureAlgorithm.RS256, privateKey);
					} else if(algorithm.equals("RS384")) {
						tokenBuilder.signWith(SignatureAlgorithm.RS384, privateKey);
					} else if(algorithm.equals("RS512")) {
						tokenBuilder.signWith(SignatureAlgorithm.RS512, privateKey);
					}
				}
			}
			// An exception at any step leaves tokenStr null, and null is what the caller receives.
			tokenStr = tokenBuilder.compact();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at signToken :: ", e);
		}
		return tokenStr;
	}

	/**
	 * To decode and verify jwt token with present client_secret or public key
	 * 
	 * @param tokenStr
	 * @param configProps
	 * @return claims
	 * @throws Exception
	 */
	public static Claims verifyAndParseJWTToken(String tokenStr, JSONObject configProps) throws Exception {
		Claims claims = null;
		try {
			// The header is the segment before the first dot; it is Base64-decoded and parsed to
			// read alg, which selects the key type before the signature is checked. A token with
			// no dot makes substring throw, which ends in the outer catch.
			int index = tokenStr.indexOf(".");
			JSONObject headerObj = new JSONObject(new String(Base64.getDecoder().decode(tokenStr.substring(0, index))));
			String algorithm = headerObj.get("alg").toString();
			if(algorithm.startsWith("HS")) {
				String clientSecret = configProps.getString("CLIENT_SECRET");
				byte[] secretByte = clientSecret.getBytes();
				
				// The alg value must name a SignatureAlgorithm constant so that valueOf below
				// cannot fail. Any other HS value is reported with the INVALID_HS_KEY_ALGORITHM
				// message.
				if(!EnumUtils.isValidEnum(SignatureAlgorithm.class, algorithm)) {
					throw new Exception(IDMOAuthErrorCode.INVALID_HS_KEY_ALGORITHM.getI18nMsg());
				}
				SecretKey secretKey = new  SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.valueOf(algorithm).getJcaName());
				try{
					// Any parser failure is replaced by the single
					// SIGNATURE_VERIFICATION_FAILED_CSJ message, whatever its cause.
					claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(tokenStr).getBody();
				} catch(Exception ex) {
					throw new Exception(IDMOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_CSJ.getI18nMsg());
				}
			} else if(algorithm.startsWith("RS"))  {
				// For RSA, the public key comes from the JWKS properties looked up by the config's
				// CLIENT_ID and is stored as Base64 X.509 bytes.
				JSONObject keyInfo = IDMOAuthHandler.getOauthJWKSProps(configProps.getString("CLIENT_ID"));
				String publicKeyStr = keyInfo.getString("PUBLIC_KEY");
				byte[] data = Base64.getDecoder().decode((publicKeyStr.getBytes()));
				
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(data));
				try{
					claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(tokenStr).getBody();
				} catch(Exception ex) {
					throw new Exception(IDMOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_PKJ.getI18nMsg());
				}
			}
			return claims;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at verifyAndParseJWTToken :: ", e);
			// The new Exception keeps only the message, so callers see the error-code text but not
			// the original exception type or stack trace.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * To validate the sso id_token details
	 * @param oauthId 
	 * 			sso client_id
	 * @param idToken 
	 */
	public static String validateIdToken(String oauthId, String idToken) {
		try {
			// The config is found by matching OAUTH_CONFIG_IDENTIFIER against the SSO client_id. A
			// failure here reaches the outer catch, and the method then returns null.
			JSONObject oauthProps = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthId);
			Claims claims = null;
			String errorMsg = "";
			try {
				int index = idToken.indexOf(".");
				JSONObject headerObj = new JSONObject(new String(Base64.getDecoder().decode(idToken.substring(0, index))));
				String algorithm = headerObj.get("alg").toString();
				if(algorithm.startsWith("HS")) {
					String clientSecret = oauthProps.getString("CLIENT_SECRET");
					byte[] secretByte = clientSecret.getBytes();
					
					if(!EnumUtils.isValidEnum(SignatureAlgorithm.class, algorithm)) {
						throw new Exception(IDMOAuthErrorCode.INVALID_HS_KEY_ALGORITHM.getI18nMsg());
					}
					SecretKey secretKey = new  SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.valueOf(algorithm).getJcaName());
					try{
						claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(idToken).getBody();
					} catch(Exception ex) {
						throw new Exception(IDMOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_CSJ.getI18nMsg());
					}
				} else if(algorithm.startsWith("RS"))  {
					// Unlike verifyAndParseJWTToken, this path takes the RSA public key from
					// getKeyInfo for the config's APP_CONFIG_ID rather than from the JWKS
					// properties.
					JSONObject keyInfo = IDMOAuthHandler.getKeyInfo(oauthProps.getLong("APP_CONFIG_ID"), null, null);
					String publicKeyStr = keyInfo.getString("PUBLIC_KEY");
					byte[] data = Base64.getDecoder().decode((publicKeyStr.getBytes()));
					
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(data));
					try{
						claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(idToken).getBody();
					} catch(Exception ex) {
						throw new Exception(IDMOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_PKJ.getI18nMsg());
					}
				}
			} catch(Exception e) {
				// Verification errors are not thrown; their message becomes the return value, so
				// callers tell success from failure by the content of the string.
				errorMsg = e.getMessage();
				LOGGER.log(Level.SEVERE, "Error occurred at validateIdToken :: ", e);
			}
			String result = "";
			// On success the selected claims are serialized and every double quote is removed, so
			// {"iss":"a","sub":"b"} becomes {iss:a,sub:b}. The issued-at time is returned under
			// the key isa.
			if(claims != null) {
				JSONObject claim = new JSONObject();
				claim.put("aud", claims.getAudience());
				claim.put("iss", claims.getIssuer());
				claim.put("sub", claims.getSubject());					
				claim.put("exp", claims.getExpiration());
				claim.put("isa", claims.getIssuedAt());
				result = claim.toString().replaceAll("\"", "");
			} else {
				result = errorMsg;
			}
			return result;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at validateIdToken :: ", e);
		}
		return null;
	}
}
