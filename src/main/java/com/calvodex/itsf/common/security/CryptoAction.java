/*
 * Declares the encrypt and decrypt operations that each cipher implementation provides. They cover
 * strings and byte arrays, optionally with an explicit character encoding, plus one stream form
 * that only encrypts, reading from an input and writing to an output.
 */
package com.calvodex.itsf.common.security;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * For Encryption and Decryption
 */
public interface CryptoAction  {

	public static final String CHARENCODING = "UTF-8";

	public String encrypt(String string,String key);

	public String decrypt(String str,String key);

	public byte[] encrypt(byte[] data,String key);

	public byte[] decrypt(byte[] data, String key);

	public String encrypt(String string,String key,String charEncoding) throws Exception;

	public String decrypt(String str,String key,String charEncoding) throws Exception;

	public void encrypt(InputStream in, OutputStream out,String state) throws Exception;
}
