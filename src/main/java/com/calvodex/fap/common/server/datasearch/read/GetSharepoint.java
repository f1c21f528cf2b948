/*
 * Supplies the child list, tree root details, tree list and permission list for data source 3.
 * Each is a new empty collection built without reading the entity, token, schedule id or paging
 * arguments. ReadCloud calls getChildEntityList and getFilePermissions here, passing false and
 * null for the trailing pair.
 */
package com.calvodex.fap.common.server.datasearch.read;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetSharepoint {
	
	public static  ArrayList<HashMap<String, Object>> getChildEntityList(HashMap<String,Object> entity,String accessToken,boolean hasNextLink, String nextLink) throws IOException, Exception
	{
		ArrayList childEntityList = new ArrayList();
		

		return childEntityList;
	}  
	/**
	 * Each call returns a separate map, so a caller may fill it without affecting later calls.
	 */
	public static HashMap<String, Object>  getJstreeRootDetails(HashMap<String,Object> entity,String accessToken,Long scheduleId) throws Exception
	{
		HashMap<String,Object> fileDetails = new HashMap<>();
		
		return fileDetails;
	}
	public static  ArrayList<HashMap<String, Object>> getJstreeEntityList(HashMap<String,Object> entity,String accessToken, Long scheduleId,boolean hasNextLink, String nextLink) throws IOException, Exception
	{
		ArrayList childEntityList = new ArrayList();
		

		return childEntityList;
	}
	public static  ArrayList<HashMap<String, Object>> getFilePermissions(HashMap<String,Object> entity,String accessToken,boolean hasNextLink, String nextLink) throws Exception
	{
		ArrayList entityPermissionList = new ArrayList();
		
		return entityPermissionList;
	}
}
