/*
 * Routes child-listing and permission requests to a per-source reader chosen by the integer data
 * source. The values 2, 3 and 4 select GetOnedrive, GetSharepoint and GetExchange, and the two
 * trailing arguments are passed as false and null where the reader takes them.
 */
package com.calvodex.fap.common.server.datasearch.read;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadCloud {
	
	public static ArrayList<HashMap<String,Object>> getChildEntityList(HashMap<String,Object> entity , String accessToken, Integer dataSource) throws IOException, Exception
	{
		switch(dataSource)
		{
			case 2 :
				return GetOnedrive.getChildEntityList(entity, accessToken,false,null);	
			case 3 :
				return GetSharepoint.getChildEntityList(entity, accessToken,false,null);
			case 4 :
				return GetExchange.getChildEntityList(entity, accessToken);
		}
		// Any data source other than 2, 3 or 4 falls through to null rather than an empty list, so
		// callers must check for null.
		return null;
	}
	public static ArrayList<HashMap<String,Object>> getFilePermissions(HashMap<String, Object> entity,
			String accessToken, Integer dataSource) throws IOException, Exception {
		switch (dataSource) {
		case 2:
			return GetOnedrive.getFilePermissions(entity, accessToken,false,null);
		case 3:
			return GetSharepoint.getFilePermissions(entity, accessToken,false,null);
		case 4:
			return GetExchange.getFilePermissions(entity, accessToken);
		}
		return null;
	}
}
