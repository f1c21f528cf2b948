/*
 * Routes static encrypt and decrypt calls to a CryptoAction chosen by an integer type, so callers
 * need no instance. Overloads without a type always use the AES implementation. The typed
 * overloads pass their type to getInstance, which maps 1 to AES and 2 to RSA and throws status
 * 7427 for anything else.
 */
package com.calvodex.itsf.common.security;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EnDecryptionHandler  {

	public static final int TYPE_AES = 1;
	public static final int TYPE_RSA = 2;
	   
	/**
	 * Returns a fresh random UUID in its 36-character hyphenated text form, so each call gives a
	 * different value.
	 */
	public static String getUniqueKey() {
		 return UUID.randomUUID().toString();
    }
	
	public static byte[] encrypt(byte[] data,String key) throws BaseStatusCode {
		return getInstance(TYPE_AES).encrypt(data, key);
	}
	
	public static String encrypt(String string,String key) throws BaseStatusCode {
		return getInstance(TYPE_AES).encrypt(string,key);
	}
	
	public static String encrypt(String string,String key,int type) throws BaseStatusCode {
		return getInstance(type).encrypt(string,key);
	}
	
	public static byte[] decrypt(byte[] data, String key, int type) throws BaseStatusCode {
		return getInstance(type).decrypt(data,key);
	}
	
	public static String decrypt(String string,String key) throws BaseStatusCode {
		return getInstance(TYPE_AES).decrypt(string,key);
	}
	
  public static String decrypt(String string,String key,int type) throws BaseStatusCode {
		return getInstance(type).decrypt(string,key);
	}
  
  /**
   * The key is passed in the interface's third parameter, which the interface names state.
   */
  public static void encrypt(InputStream in, OutputStream out, String key) throws Exception {
	  getInstance(TYPE_AES).encrypt(in, out, key);
  }

	/**
	 * For example, type 3 reaches the default branch and throws before any cipher is looked up.
	 */
	private static CryptoAction getInstance(int type) throws BaseStatusCode {
		CryptoAction instance = null;
		switch (type) {
			case TYPE_AES:
				instance = AES.getInstance();
				break;
			case TYPE_RSA:
				instance = RSA.getInstance();
				break;
			default:
				throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return  instance;
	}
}
