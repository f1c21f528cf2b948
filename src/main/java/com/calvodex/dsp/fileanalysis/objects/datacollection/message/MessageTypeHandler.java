/*
 * Classifies message keys through a static key-to-type map that is filled when the shared instance
 * is first created. Keys mapped to ERROR count as errors. Keys mapped to UNKNOWN and keys absent
 * from the map do not.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

import java.util.HashMap;
import java.util.logging.Logger;

public class MessageTypeHandler {	

	private static volatile MessageTypeHandler instance = null;
	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	
	private static enum MessageType{
		ERROR, UNKNOWN
	}

	private static HashMap<String,MessageType> keyTypeMap = new HashMap<String,MessageType>();

	public static MessageTypeHandler getInstance() {
		if (instance == null) {
			synchronized (MessageTypeHandler.class) {
				instance = new MessageTypeHandler();
				init();
			}
		}
		return instance;
	}
	
	private static void init() {
		keyTypeMap.put("UNKNOWN_ERROR", MessageType.ERROR);
		keyTypeMap.put("ACCESS_DENIED_WHEN_ITERATING_THROUGH_FOLDER", MessageType.ERROR);
		keyTypeMap.put("DIRECTORY_NOT_FOUND", MessageType.ERROR);
		keyTypeMap.put("UNABLE_TO_GET_FULL_PATH", MessageType.ERROR);
		keyTypeMap.put("SCAN_STOPPED", MessageType.UNKNOWN);
		keyTypeMap.put("UNKNOWN_EXPECTED_COUNT", MessageType.UNKNOWN);
		keyTypeMap.put("COMPLETED_FOLDER", MessageType.UNKNOWN);
		
	}

	/**
	 * Each call logs the key at info level. For example, DIRECTORY_NOT_FOUND gives true,
	 * SCAN_STOPPED gives false, and an unlisted key gives false.
	 */
	public boolean isErrorMessage(String key) {	
		logger.info("IsErrorMessage "+key);
		if(!keyTypeMap.containsKey(key)){
			return false;
		}		
		return keyTypeMap.get(key).equals(MessageType.ERROR);		
	}

}
