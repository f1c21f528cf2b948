/*
 * Builds the credentials and tokens for an OAuth and OpenID Connect server: random client IDs,
 * secrets, key IDs, authorization codes and refresh tokens, RSA key pairs, and signed access and
 * ID token payloads. The generators draw from one shared SecureRandom. The hash from getHash is
 * handed from one step to the next: generateAuthCode returns C_HASH and generateAccessToken
 * returns AT_HASH, and callers pass these into generateIDToken. Every method catches its own
 * exceptions and logs them, so callers get null, false or an empty or partial JSONObject instead
 * of an exception.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthTokenHandler;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDMOAuthUtils {
	
	private static final Logger LOGGER = Logger.getLogger(IDMOAuthUtils.class.getName());
	
	/**
	 * One generator is shared by every random string made in this class.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	public static String generateClientID() {

		try {
			// With start and end both 0, RandomStringUtils picks from the whole supplied array, so
			// this yields 25 characters from 62 letters and digits; on failure the method returns
			// null.
			return RandomStringUtils.random(25,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(),SECURE_RANDOM);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateClientID :: ",ex);
		}
		return null;
	}
	
	public static String generateClientSecret() {

		try {
			// Yields 40 characters from a 64-symbol set that adds '-' and '_', both safe in URLs.
			return RandomStringUtils.random(40,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray(),SECURE_RANDOM);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateClientSecret :: ",ex);
		}
		return null;
	}
	
	public static String generateKeyID() {

		try {
			return RandomStringUtils.random(25,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(),SECURE_RANDOM);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateKeyID :: ",ex);
		}
		return null;
	}
	
	public static KeyPair getKeyPair(String algorithm) {
		
		try {
			// Only names starting with "RS" produce a pair; a null name throws, which is caught,
			// so the result is null.
			if(!algorithm.startsWith("RS")) {
				return null;
			}
			// The digits after "RS" are multiplied by 8 for the key size, so "RS256" gives a
			// 2048-bit RSA key; a non-numeric suffix throws NumberFormatException and the method
			// returns null.
			int shaByte =  Integer.parseInt(algorithm.replace("RS", ""));
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(shaByte*8);
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			return keyPair;
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at getKeyPair :: ",ex);
		}
		return null;
	}
	
	public static String getHash(String token) {
		
		String hashStr = null;
		try{			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// SHA-256 gives 32 bytes, so 16 are kept below.
			byte [] msgDigestBytes = md.digest(token.getBytes(StandardCharsets.UTF_8));
			// keep only the left half of the digest
			byte [] hash = new byte[msgDigestBytes.length/2];
			
			for(int i=0;i<msgDigestBytes.length/2;i++) {
				hash[i]=msgDigestBytes[i];
			}
			
			// 16 bytes encode to 24 base64url characters ending in "==", and stripping the padding
			// leaves 22; if hashing fails, the method returns null.
			hashStr = Base64.getUrlEncoder().encodeToString(hash);
			return hashStr.replace("=", "");
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at getHash :: ",ex);		
		}
		return hashStr;
	}
	

	public static String getIssuer(String configIdentifier) {
		String issuerValue = null;
		
		try {
			IDMAPIFactory.getInstance();
			issuerValue = IDMAPIFactory.getIdmApplicationsImpl().getProductAccessURL();
			// Issuer is the product access URL plus "/sso/oauth/" plus the identifier; any
			// exception leaves it null.
			issuerValue = issuerValue+"/sso/oauth/"+configIdentifier;

		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at getIssuer :: ",ex);
		}
		
		return issuerValue;
	}
	
	public static Long getVersion() {
		// Constant written into every token's "ver" claim.
		return 1L;
	}
	
	public static JSONObject generateAuthCode() {
		
		JSONObject authCodeObj = new JSONObject();
		try {
			String authCode = RandomStringUtils.random(18,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray(),SECURE_RANDOM) ;
			// The hash of the code is returned as C_HASH for the ID token's c_hash claim.
			String c_hash = getHash(authCode);
			authCodeObj.put("AUTH_CODE", authCode);
			authCodeObj.put("C_HASH", c_hash);		
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateAuthCode :: ",ex);
		}
		
		return authCodeObj;
	}
	
	public static  JSONObject generateAccessToken(Long appConfigId,String clientId,Long accessTokenLifeTime,JSONObject userObj,String configIdentifier) {
		
		JSONObject accessTokenObj= new JSONObject();
		try {
			JSONObject payLoad = new JSONObject();
			String jti = RandomStringUtils.random(25,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(),SECURE_RANDOM);
			// Times are in epoch seconds, so the lifetime must be seconds too: iat 1000 with a
			// lifetime of 3600 gives exp 4600. A null lifetime fails on unboxing and returns an
			// empty object.
			Long genTime = System.currentTimeMillis()/1000;
			payLoad.put("iat",genTime);
			payLoad.put("exp",genTime+accessTokenLifeTime);
			payLoad.put("iss",getIssuer(configIdentifier));
			payLoad.put("aud",getIssuer(configIdentifier));
			payLoad.put("ver",getVersion());
			payLoad.put("jti",jti);
			payLoad.put("cid",clientId);
			// A missing "uid" or "sub" throws JSONException; the caller then gets an object
			// without ACCESS_TOKEN.
			payLoad.put("uid",userObj.getLong("uid"));
			payLoad.put("sub",userObj.getString("sub"));
			JSONArray scopeArray = new JSONArray();
			scopeArray.put("openid");
			// The scope claim always holds only "openid".
			payLoad.put("scp",scopeArray);
			
			String accessToken = IDMOAuthTokenHandler.signToken(payLoad, appConfigId);
			// The hash covers the signed token string, so it has to be computed after signing.
			String at_hash = getHash(accessToken);
			
			accessTokenObj.put("ACCESS_TOKEN", accessToken);
			accessTokenObj.put("JTI", jti);
			accessTokenObj.put("AT_HASH", at_hash);

		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateAccessToken :: ",ex);
		}
		return accessTokenObj;
	}
	
	public static  JSONObject generateIDToken(Long appConfigId,String clientId,String nonce,String c_hash,String at_hash,String authType,Long authTime,JSONObject userObj,String configIdentifier) {
		
		JSONObject idTokenObj= new JSONObject();
		try {
			JSONObject payLoad = new JSONObject();
			Long genTime = System.currentTimeMillis()/1000;
			String jti = RandomStringUtils.random(25,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(),SECURE_RANDOM);

			payLoad.put("iat",genTime);
			// ID tokens have a fixed one-hour lifetime, whatever the access token's lifetime is.
			payLoad.put("exp",genTime+3600);
			payLoad.put("iss",getIssuer(configIdentifier));
			payLoad.put("aud",clientId);
			payLoad.put("ver",getVersion());
			payLoad.put("jti",jti);

			payLoad.put("amr",new JSONArray().put(authType));
			payLoad.put("auth_time",authTime);

			// Optional claims are left out entirely when null, not written as null.
			if(nonce!=null) {
				payLoad.put("nonce",nonce);
			}
			if(c_hash!=null) {
				payLoad.put("c_hash",c_hash);
			}
			if(at_hash!=null) {
				payLoad.put("at_hash",at_hash);
			}

			
			// "email", "name" and "sub" are required; if any is missing, the caller gets an object
			// without ID_TOKEN.
			payLoad.put("email",userObj.getString("email"));
			payLoad.put("name",userObj.getString("name"));
			payLoad.put("sub",userObj.getString("sub"));
			
			
			String idToken = IDMOAuthTokenHandler.signToken(payLoad, appConfigId);
			idTokenObj.put("ID_TOKEN", idToken);
			idTokenObj.put("JTI", jti);

		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateIDToken :: ",ex);
		}
		return idTokenObj;
	}
	
	public static JSONObject generateRefreshToken() {
		JSONObject refreshTokenObj = new JSONObject();
		try {
			// Refresh tokens are 50 characters from the same 64-symbol set.
			String refreshToken = RandomStringUtils.random(50,0,0,false,false,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray(),SECURE_RANDOM);
			refreshTokenObj.put("REFRESH_TOKEN", refreshToken);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at generateRefreshToken :: ",ex);
		}
		
		return refreshTokenObj;
	}
	
	public static boolean verifyCodeChallenge(String codeVerifier,String algorithm,String oldCodeChallenge) {
		Boolean result=false;
		try {
			// "plain" compares the verifier to the stored challenge directly; a null verifier or
			// algorithm throws, which is caught, so the result is false.
			if(algorithm.equalsIgnoreCase("plain")) {
				result = codeVerifier.equals(oldCodeChallenge);
			}else if(algorithm.equalsIgnoreCase("S256")) {
				byte bytes[] = codeVerifier.getBytes();
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(bytes, 0, bytes.length);
				byte[] digest = md.digest();
				// Unpadded base64url of the SHA-256 digest, so 32 bytes become 43 characters; any
				// algorithm other than "plain" or "S256" leaves the result false.
				String newCodeChallenge = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(digest);
				result = newCodeChallenge.equals(oldCodeChallenge);
			}
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error occurred at verifyCodeChallenge :: ",ex);
		}
		return result;
	}
}
