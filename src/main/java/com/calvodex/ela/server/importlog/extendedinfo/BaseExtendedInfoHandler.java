/*
 * Hands out lazily created, shared handlers that turn an import protocol bean into the
 * extended-info row for its source type. Each subclass fills that row with the columns of its own
 * type.
 */
package com.calvodex.ela.server.importlog.extendedinfo;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;

public abstract class BaseExtendedInfoHandler {
	public static  HostExtendedInfoHandler hostExtendedInfoHandler= null;
	public static  AWSExtendedInfoHandler awsExtendedInfoHandler=null;

	/**
	 * The version without an argument always returns the host handler.
	 */
	public static BaseExtendedInfoHandler getExtendedInfoHandler(){
		if(hostExtendedInfoHandler==null){
			hostExtendedInfoHandler=new HostExtendedInfoHandler();
		}
		return hostExtendedInfoHandler;
	}
	
	/**
	 * "HOST" and "AWS_CLOUD" are the only recognised values; any other string returns null, and a
	 * null argument makes the string switch throw a NullPointerException.
	 */
	public static BaseExtendedInfoHandler getExtendedInfoHandler(String sourceType) {
		switch (sourceType) {
			case "HOST":
				if(hostExtendedInfoHandler==null){
					hostExtendedInfoHandler=new HostExtendedInfoHandler();
				}
				return hostExtendedInfoHandler;
			case "AWS_CLOUD":
				if(awsExtendedInfoHandler==null){
					awsExtendedInfoHandler=new AWSExtendedInfoHandler();
				}
				return awsExtendedInfoHandler;
		}
		return null;
	}

	public abstract Row getExtendedInfoConfigRow(ImportProtocolBean importProtocolBean , Long protocolConfigId ) throws DataAccessException;
}
