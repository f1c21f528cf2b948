/*
 * Reports, under the IS_CONFIGURED key of the caller's JSON, whether every archive configuration
 * from Container.getConfigsSorted has encryption enabled.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSArchiveEncryptionDetails implements SecurityHardeningInterface {

	private static final Logger LOGGER = Logger.getLogger(ADSArchiveEncryptionDetails.class.getName());

	@Override
	public JSONObject getSettings(JSONObject params) {
		// Starts true, so an empty configuration list reports true, and the loop can only clear
		// it.
		boolean isEncryptionEnabledForAllConfigs = true;
		try{
			
			List<ArchiveConfiguration> configurations = Container.getConfigsSorted();
			for(ArchiveConfiguration eachConfig : configurations){
				if(!eachConfig.isEncryptionEnabled()){
					isEncryptionEnabledForAllConfigs=false;
					break;
				}
			}
			
		}catch(Exception e){
			// A failure is logged and swallowed, so the result keeps the value the loop had
			// reached when it failed.
			LOGGER.log(Level.INFO," ",e);
		}
		
		params.put("IS_CONFIGURED", isEncryptionEnabledForAllConfigs);
		return params;
	}

}
