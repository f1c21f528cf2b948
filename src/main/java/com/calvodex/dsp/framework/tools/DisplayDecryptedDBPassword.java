/*
 * Command-line tool that locates the database parameters file through the persistence layer, reads
 * its username and encrypted password properties, decrypts the password with AES-256 and prints
 * both to standard output.
 */
package com.calvodex.dsp.framework.tools;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class DisplayDecryptedDBPassword
{
	public static final String				USERNAME	= "username";
	public static final String				PASSWORD	= "password";
	public static final PrintStream			OUT			= System.out;

	public static void main(String[] args)
	{
		try

		{
			String DBPARAFilePath = PersistenceInitializer.getDBParamsFilePath();
			Properties properties = new Properties();
			// A missing or unreadable parameters file lands in the IOException branch, which
			// prints only a fixed message.
			properties.load(Files.newInputStream(Paths.get(DBPARAFilePath)));

			String userName = properties.getProperty(USERNAME);
			String passwordHash = properties.getProperty(PASSWORD);
			EnDecryptAES256Impl aes256 = new EnDecryptAES256Impl();
			// Any failure while decrypting is reported by the general Exception branch, which
			// appends the exception text.
			String decryptedPassword = aes256.decrypt(passwordHash);
			OUT.println("The postgres password for the user " + userName + " : " + decryptedPassword);

		}
		catch (IOException e)
		{
			OUT.println("Error Occurred while fetching the file database_params.conf");
		}
		catch (Exception exception)
		{
			OUT.println("Error Occurred while decrypting the DB password" + exception);
		}
	}

}
