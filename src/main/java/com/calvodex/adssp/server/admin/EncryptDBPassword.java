/*
 * Command-line tool that re-encrypts the database password in database_params.conf under a
 * different crypt tag and swaps the customer config files to match. The argument true re-encrypts
 * with the tag from new-customer-config.xml and promotes that file, keeping the current one as
 * old-customer-config.xml; revert does the reverse using old-customer-config.xml. Any other
 * argument, or none, exits with status 0 without changes, and any failure exits with -1.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EncryptDBPassword extends EnDecryptUtil{
	
	private static Logger logger = Logger.getLogger(EncryptDBPassword.class.getName());
	private static String confFolderPath = ".." + File.separator + "conf" + File.separator;
	/**
	 * Passed unchanged to getReEncryptedValue in both directions.
	 */
	private static int algorithm = 2;
	private static String customerConfig = confFolderPath + "customer-config.xml";
	private static String newCustomConfig = confFolderPath + "new-customer-config.xml";
	private static String oldCustomConfig = confFolderPath + "old-customer-config.xml";
	private static String dataBaseParamsFilePath = confFolderPath + "database_params.conf";
	public static void main(String[] args) {
	    try {
	      String doEncryptDBPassword               = "false";
	      if(args.length > 0){
	    	  	  doEncryptDBPassword               = args[0];
	      }else{
	    	  System.exit(0);
	      }
	      
	      // The tag is read from the alternate file before renameCustomerConfig moves that file,
	      // since afterwards it no longer sits at that path.
	      if(doEncryptDBPassword != null && doEncryptDBPassword.trim().equalsIgnoreCase("true")){
	    	  	String reEncryptedDBPassword = CryptoUtil.getReEncryptedValue(readDBPassword(), algorithm, EnDecryptUtil.getCryptTag(), getNewCryptTag(newCustomConfig));
	    	  	PersistenceUtil.updatePasswordInDBConf(reEncryptedDBPassword);
	    	  	renameCustomerConfig(newCustomConfig, false);
	    	  	logger.log(Level.INFO, "DB password is re-encrypted Successfully");
	      }else if(doEncryptDBPassword != null && doEncryptDBPassword.trim().equalsIgnoreCase("revert")){
	    	  	String reEncryptedDBPassword = CryptoUtil.getReEncryptedValue(readDBPassword(), algorithm, EnDecryptUtil.getCryptTag(), getNewCryptTag(oldCustomConfig));
	    	  	PersistenceUtil.updatePasswordInDBConf(reEncryptedDBPassword);
	    	  	renameCustomerConfig(oldCustomConfig, true);
	    	  	logger.log(Level.INFO, "DB password is re-encrypted Successfully");
	      }
	      System.exit(0);
	    } catch (Exception e) {
	      logger.log(Level.SEVERE, ":: Exception in the ReEncryptDBPassword ::"+e.getMessage());
	      System.exit(-1);
	    }
	}

	/**
	 * Returns the raw value of the password key, or null when the key is absent; any read error is
	 * replaced by a generic exception, which drops the original cause.
	 */
	private static String readDBPassword() throws Exception{
		try(final FileInputStream fileInputStream = new FileInputStream(dataBaseParamsFilePath)){
			Properties properties = new Properties();
			properties.load(fileInputStream);
			return properties.getProperty("password");
		}catch(Exception e){
		    logger.log(Level.SEVERE, ":: Exception in the getDBPassword ::"+e.getMessage());
		    throw new Exception("Unable to get the user password");
		}
	}

	/**
	 * Throws when the given file does not exist; otherwise returns its CryptTag value.
	 */
	private static String getNewCryptTag(String configFileName) throws Exception{
		try{
			File newCustomConfigFile=new File(configFileName);
			if(!newCustomConfigFile.exists()){
				throw new ADSSPException("The new-customer-config.xml file is not found under the conf folder.");
			}	
			ConfigurationParser parser = new ConfigurationParser(configFileName);
			return parser.getConfigurationValue("CryptTag");
		}catch(Exception e){
		    logger.log(Level.SEVERE, ":: Exception in the getNewCryptTag ::"+e.getMessage());
		    throw new Exception("Unable to get the getNewCryptTag");
		}
	}

	/**
	 * Three-way swap. In normal mode customer-config becomes old-customer-config and
	 * new-customer-config becomes customer-config; in revert mode customer-config becomes
	 * new-customer-config and old-customer-config becomes customer-config. The current file is
	 * moved out first so that the customer-config name is free for the incoming file.
	 */
	private static void renameCustomerConfig(String configFileName, boolean revert) throws Exception{
		try{
			File configFile = new File(customerConfig);
			File newConfigFile = new File(configFileName);
			if(!revert){
				configFile.renameTo(new File(oldCustomConfig));
			}else{
				configFile.renameTo(new File(newCustomConfig));
			}
			newConfigFile.renameTo(new File(customerConfig));
			logger.log(Level.INFO, ":: config file is renamed successfully");
		}catch(Exception e){
		    logger.log(Level.SEVERE, ":: Exception in renameCustomConfig ::"+e.getMessage());
		    throw new Exception("Unable to process renameCustomConfig");
		}
	}
}
