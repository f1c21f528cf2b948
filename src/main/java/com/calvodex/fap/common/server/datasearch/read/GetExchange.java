/*
 * Builds child-entity lists for data source 4 by joining a folder lookup with a message lookup,
 * folders first. getChildEntityList and getJstreeEntityList do the joining; the tree version
 * passes a schedule id to the folder side only. Each lookup, detail, attachment-name, permission
 * and property method here creates and returns a new empty collection or an empty string without
 * reading its arguments, so both joined lists come back empty. ReadCloud reaches
 * getChildEntityList and getFilePermissions here when the data source is 4.
 */
package com.calvodex.fap.common.server.datasearch.read;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetExchange {

	
	public static ArrayList<HashMap<String,Object>> getChildEntityList(HashMap<String,Object> entity , String accessToken ) throws IOException, Exception {
		
		// The folder list is reused as the result, so message entries are appended after all
		// folders, keeping their own order.
		ArrayList childEntityList = getChildFolderList(entity,accessToken,false,null );
		
		ArrayList nextChildEntityList = getChildMessageList(entity,accessToken,false,null );
		
		for(int j=0; j<nextChildEntityList.size(); j++)
		{
			childEntityList.add(nextChildEntityList.get(j));
		}
		
		return childEntityList;
			
	}
	
	/**
	 * hasNextLink and nextLink are not read here; every caller in this class passes false and null
	 * for them.
	 */
	public static ArrayList<HashMap<String,Object>> getChildFolderList(HashMap<String,Object> entity , String accessToken, boolean hasNextLink, String nextLink ) throws IOException, Exception {
		
		ArrayList childEntityList = new ArrayList();	
		
		return childEntityList;
	}
	
	public static ArrayList<HashMap<String,Object>> getChildMessageList(HashMap<String,Object> entity , String accessToken, boolean hasNextLink, String nextLink ) throws IOException, Exception {
		
		ArrayList childEntityList = new ArrayList();	
		
		return childEntityList;
	}
	
	public static ArrayList<HashMap<String,Object>> getJstreeEntityList(HashMap<String,Object> entity , String accessToken , Long scheduleId ) throws IOException, Exception {
		
		// Only the folder lookup receives scheduleId; the message lookup has no schedule
		// parameter.
		ArrayList childEntityList = getJstreeFolderList(entity,accessToken,scheduleId,false,null );
		
		ArrayList nextChildEntityList = getJstreeMessageList(entity,accessToken,false,null );
		
		for(int j=0; j<nextChildEntityList.size(); j++)
		{
			childEntityList.add(nextChildEntityList.get(j));
		}
		
		return childEntityList;
	}
	
	public static ArrayList<HashMap<String,Object>> getJstreeFolderList(HashMap<String,Object> entity , String accessToken , Long scheduleId , boolean hasNextLink, String nextLink) throws IOException, Exception {
		
		ArrayList childEntityList = new ArrayList();	
		
		return childEntityList;
	}
	
	public static ArrayList<HashMap<String,Object>> getJstreeMessageList(HashMap<String,Object> entity , String accessToken, boolean hasNextLink, String nextLink ) throws IOException, Exception {
		
		ArrayList childEntityList = new ArrayList();	
		
		return childEntityList;
		
	}
	public static HashMap<String,Object> getEntityDetails(HashMap<String,Object> entity,String accessToken) throws IOException, Exception {
		
		HashMap<String,Object> fileDetails = new HashMap<>();	
				
		return fileDetails;
	}
	
	/**
	 * Returns an empty string, never null.
	 */
	public static String getAttachmentNames(HashMap<String,Object> entity,String accessToken) throws Exception {
		String attachmentNames = "" ;		
		return attachmentNames;
	}
	
	public static  ArrayList<HashMap<String, Object>> getFilePermissions(HashMap<String,Object> entity,String accessToken) throws Exception
	{
		ArrayList entityPermissionList = new ArrayList();
		
		return entityPermissionList;
	}
	/**
	 * Keys are typed Object here, unlike the String-keyed map returned by getEntityDetails.
	 */
	public static HashMap<Object,Object> getEntityProperties(HashMap<String,Object> entity,String accessToken) throws Exception
	{
		HashMap<Object,Object> fileDetails = new HashMap<Object,Object>();
		
		return fileDetails;
	}
}
