/*
 * Caches, for each REST API URL and method-call value, the allowed role ID, read from a join of
 * ADSProductAPIs and DSPADSAPIROLEIDMAPPING. The private constructor of the singleton fills the
 * map once. getRoleId and hasApi read the map and reload it whenever it is empty. The map is not
 * synchronized and is never cleared, so a reload only adds rows.
 */
package com.calvodex.fap.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSPADSRestAPIHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static volatile DSPADSRestAPIHandler instance = null;
	
	/**
	 * The outer key is API_URL and the inner key is MTCALL_VALUE, mapping to ALLOWED_ROLE_ID. When
	 * rows repeat the same URL and method, the last row read wins.
	 */
	private HashMap<String, HashMap<String, Long>> apiRoleIdMapping = new HashMap<String, HashMap<String, Long>>();
	
	private DSPADSRestAPIHandler(){
		initializeApiRoleIdMap();
	}
	
	public static DSPADSRestAPIHandler getInstance() {
		if (instance == null) {
			synchronized (DSPADSRestAPIHandler.class) {
				if (instance == null) {
					instance =  new DSPADSRestAPIHandler();
				}
			}
		}
	   return instance;
	}

	/**
	 * A null restApi throws at once. A method call with no entry under a known URL returns null.
	 */
	public Long getRoleId(String restApi, String methodCall) {
		if(restApi == null) {
			throw new NullPointerException("RestApi shouldn't be null"); 
		}
		// An empty map, for example after a failed load or a query that returned no rows, triggers
		// a reload on each call until rows are found.
		if(apiRoleIdMapping == null || apiRoleIdMapping.size() == 0) {
			initializeApiRoleIdMap();
		}
		return apiRoleIdMapping.get(restApi).get(methodCall);
	}
	
	public boolean hasApi(String restApi) {
		if(restApi == null) {
			throw new NullPointerException("RestApi shouldn't be null"); 
		}
		if(apiRoleIdMapping == null || apiRoleIdMapping.size() == 0) {
			initializeApiRoleIdMap();
		}
		boolean contains = apiRoleIdMapping.containsKey(restApi);
		return contains;
	}
	
	private void initializeApiRoleIdMap() {
		logger.log(Level.SEVERE,"inside initilaize roleID map");

		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table adsAPITable = Table.getTable("ADSProductAPIs");
			Table adsAPIRoleIdTable = Table.getTable("DSPADSAPIROLEIDMAPPING");
			SelectQueryImpl selectQuery = new SelectQueryImpl(adsAPITable);
			Join join = new Join(adsAPITable, adsAPIRoleIdTable, new String[] {"API_ID"}, new String[] {"API_ID"}, 2);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "API_URL"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "API_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "MTCALL_VALUE"));
			selectQuery.addSelectColumn(Column.getColumn("DSPADSAPIROLEIDMAPPING", "API_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DSPADSAPIROLEIDMAPPING", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DSPADSAPIROLEIDMAPPING", "ALLOWED_ROLE_ID"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet =  relationalAPI.executeQuery(selectQuery ,connection);
			while (dataSet.next()) {
				String apiUrl = dataSet.getAsString("API_URL");
				String methodCall = dataSet.getAsString("MTCALL_VALUE");
				Long allowedRoleId = dataSet.getAsLong("ALLOWED_ROLE_ID");
				// Creates the inner map on the first row seen for a URL; later rows for that URL
				// add to the same map.
				if(!apiRoleIdMapping.containsKey(apiUrl)) {
					apiRoleIdMapping.put(apiUrl, new HashMap<String, Long>());
				}
				HashMap<String, Long> methodMap = apiRoleIdMapping.get(apiUrl);
				methodMap.put(methodCall, allowedRoleId);
				apiRoleIdMapping.put(apiUrl, methodMap);
			}
			logger.log(Level.INFO, "ADS Rest API map initialized in RestAPIHandler");
		}
		catch (Exception ex) {
			// The failure is only logged; rows read before the error stay in the map, and a reload
			// happens only if the map is still empty.
			logger.log(Level.SEVERE, "Exception while initialing ADS RestAPI map", ex);
		} finally {
			// A failure while closing the connection is caught by this same block, so
			// dataSet.close is then skipped.
			try {
				if(connection != null) {
					connection.close();
				}
				if(dataSet != null) {
					dataSet.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
