package com.calvodex.ela.server.logsource;

import com.calvodex.ela.server.application.mysqlserver.callback.MySQLAppOperationCallback;
import com.calvodex.ela.server.application.webserver.iis.callback.IISAppOperationCallback;
import com.calvodex.itsf.common.callback.CommonCallBack;

/**
 * Utility Class to get the Application Operation Call back corresponding to a log format name. <br>
 */
public class LogSourceCallBackFactory {

	/**
	 * 
	 * This method is used to get the {@link CommonCallBack} class instance for the corresponding log format
	 * 
	 * @param  formatName log format name
	 * @return {@link CommonCallBack}, or null when the format has no callback
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	public static CommonCallBack getCallBackClassInstance(String formatName)
			throws InstantiationException, IllegalAccessException {

		// A null formatName throws NullPointerException here. Each call returns a new instance.
		switch (formatName) {

		case "mysql_logs":
			return MySQLAppOperationCallback.class.newInstance();

		case "iis_w3cweb":
		case "iis_w3cftp":
			return IISAppOperationCallback.class.newInstance();
		}

		// Formats without a callback return null.
		return null;

	}
}
