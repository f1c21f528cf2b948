/*
 * Makes salts and computes hashes. A bcrypt salt uses a work factor, and any other algorithm gets
 * a 20-character random string. Salted password hashes are delegated to AuthUtil. Plain digests of
 * byte arrays or streams are returned as lowercase hex.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.authentication.util.AuthUtil;

import java.io.BufferedInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mindrot.jbcrypt.BCrypt;

public class HashUtil 
{

	public static Logger logger = Logger.getLogger(HashUtil.class.getName());
	
	public static final String BCRYPT = "bcrypt";
	public static final String SHA256 = "SHA-256";
	public static final int BCRYPT_DEFAULT_WORKFACTOR = 12;
	
	public static String generateSalt(String algorithm)
	{
		// The -1 is ignored, because only bcrypt reads the work load.
		int workLoad = -1;
		if(BCRYPT.equals(algorithm))
		{
			workLoad = BCRYPT_DEFAULT_WORKFACTOR;
		}
		return generateSalt(algorithm, workLoad);
	}
	
	public static String generateSalt(String algorithm, int workLoad)
	{
		if(BCRYPT.equals(algorithm))
		{
			return BCrypt.gensalt(workLoad);
		}
		return StringUtil.generateRandomString(20);
	}
	
	public static String getHashValue(String plainText, String salt, String algorithm)
	{
		return AuthUtil.getEncryptedPassword(plainText, salt, algorithm);
	}
	
	public static String getHexEncodedString(byte[] hash)
	{
		// Signum 1 makes the bytes count as an unsigned number. toString(16) drops leading zeros,
		// so the string is padded back to 64 characters, the hex length of a 32-byte digest. For
		// example, a digest starting 0x0a yields 63 characters and gets one "0".
		BigInteger number = new BigInteger(1,hash);
		StringBuilder hexString = new StringBuilder(number.toString(16));
		while(hexString.length() < 64)
		{
			hexString.insert(0, '0');
		}
		return hexString.toString();
	}
	
	public static String getHashValue(byte[] bytes, String algorithm)
	{
		
		try 
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hash = digest.digest(bytes);
			return getHexEncodedString(hash);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, ":: Exception in the  getHashValue ::"+e.getMessage(), e);
			// An unknown algorithm name or any other failure yields an empty string, not an
			// exception.
			return "";
		}
	}
	
	public static String getHashValue(BufferedInputStream bufferedInputStream, String algorithm)
	{
		
		try 
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] byteArray = new byte[1024];
			int bytesCount = 0; 
			// The stream is read in 1024-byte chunks, and only the bytes actually read are hashed.
			// The stream is not closed here.
			while ((bytesCount = bufferedInputStream.read(byteArray)) != -1)  
			{
				digest.update(byteArray, 0, bytesCount);
			};
			return getHexEncodedString(digest.digest());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, ":: Exception in the getHashValue:: "+e.getMessage(), e);
			return "";
		}
	}

}
