/*
 * Servlet-style handlers for Elasticsearch cluster administration, reached through one lazily
 * created shared instance. Most handlers read a URL-encoded JSON "req" parameter, hand it to
 * ESClusterDetails, ESRepositoryMigration, ESRequestHandler or ESClusterActions, and print the
 * result to the response. Each handler returns null, catches any exception and logs it with its
 * stack trace, so a failure leaves the body unwritten instead of propagating. The two node-listing
 * handlers also call ESClusterHealthCheck.setNotifications after reading the nodes.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESClusterClient {
	
	/**
	 * Volatile so that a thread passing the unsynchronized first check in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile ESClusterClient instance = null;
	
	public static ESClusterClient getInstance() { 
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops a second thread that raced past the outer check from building another
        // instance.
        if (instance == null) { 
            synchronized (ESClusterClient.class) { 
                if (instance == null) { 
                	instance = new ESClusterClient();
                } 
            } 
        } 
        return instance; 
    }
	
	/**
	 *Gets Configured Elasticsearch nodes and writes them to the response.
	 *@return null
	 */
	public String getConfiguredNodes(HttpServletRequest request,HttpServletResponse resp) {
		try {
			// Set before getWriter is called, so the UTF-8 charset applies to the writer used
			// below.
			resp.setContentType("application/json;charset=utf-8");
			// The parameter is URL-decoded as UTF-8 before JSON parsing; a missing or malformed
			// "req" ends in the catch block with nothing printed.
			JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONArray nodeArray;
			// Only the presence of the key matters: {"NODE_NAME":"n1"} takes the two-argument
			// lookup with true, while {} takes the no-argument lookup.
			if(reqDetails.has("NODE_NAME")) {
				nodeArray = ESClusterDetails.getConfiguredNodes(reqDetails,true);
			}else {
				nodeArray = ESClusterDetails.getConfiguredNodes();
			}
			// Runs after the node read and before printing, so an exception here also suppresses
			// the node list.
			ESClusterHealthCheck.setNotifications();
			resp.getWriter().print(nodeArray.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getting Node details : "+LogWriter.getStackTrace(ex));
		}
		// The answer always travels through the response writer; the return value is null on
		// success and failure alike.
		return null;
	}
	
	public String refreshConfiguredNodes(HttpServletRequest request,HttpServletResponse resp) {
		try{
			// The returned array is discarded; the call runs only for its effect before the
			// plain-text "Success" reply, which gets no content type.
			ESClusterDetails.getConfiguredNodes();
			ESClusterHealthCheck.setNotifications();
			resp.getWriter().print("Success");
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getting Node details : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	
	/**
	 *Gets data move details and writes them to the response.
	 *@return null
	 */
	public String getMigrationDetails(HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject migrationTableDetails = ESRepositoryMigration.getDataMoveHistory(reqDetails);
			// Printing the object writes its JSON text.
			resp.getWriter().print(migrationTableDetails);
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getting migration details : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String getESRepositories(HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// getBoolean throws when "includeDeleted" is absent, so that key is required, while
			// "getLiveStats" is optional and defaults to false.
			boolean includeDeleted = reqDetails.getBoolean("includeDeleted");
			JSONObject nodeArray = ESClusterDetails.getESRepositories(includeDeleted,reqDetails.has("getLiveStats")?reqDetails.getBoolean("getLiveStats"):false);
			resp.getWriter().print(nodeArray.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String getESDataPaths(HttpServletRequest request,HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			boolean includeDeleted = reqDetails.getBoolean("includeDeleted");
			// Makes the same repository lookup as getESRepositories, with the same required and
			// optional flags.
			JSONObject nodeArray = ESClusterDetails.getESRepositories(includeDeleted,reqDetails.has("getLiveStats")?reqDetails.getBoolean("getLiveStats"):false);
			resp.getWriter().print(nodeArray.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String configureNode(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			// Here "req" is parsed as received, without the URL decoding the other handlers apply.
			JSONObject nodeDetails = new JSONObject(request.getParameter("req"));
			// The status object returned by validateRequest is printed unchanged as the reply.
			JSONObject status = ESRequestHandler.validateRequest(nodeDetails);
			resp.getWriter().print(status.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in configure Node : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String refreshNode(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject nodeDetails = new JSONObject(request.getParameter("req"));
			JSONObject response = ESClusterDetails.updateRepositoryUsage(nodeDetails,true);
			resp.getWriter().print(response.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in configure Node : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public String getClusterSettings(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject settings = ESClusterDetails.getClusterSettings();
			resp.getWriter().print(settings.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getClusterSettings : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String updateNotificationSettings(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// The settings update result is wrapped under a single "status" key.
			JSONObject status = new JSONObject().put("status", ESClusterActions.updateNotificationSettings(params));
			resp.getWriter().print(status.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in updateNotificationSettings : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String getRunningNodesCount(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject runningNodes = ESClusterDetails.getRunningNodesCount();
			resp.getWriter().print(runningNodes.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getRunningNodesCount : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public String getRunningMigrationsCount(HttpServletRequest request,HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject req = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// The count is the length of the running-migrations array for the required integer
			// "moduleId"; for example, three running migrations give {"count":3}.
			JSONObject runningMigrationsCount = new JSONObject().put("count", ESRepositoryMigration.getRunningMigrations(req.getInt("moduleId")).length());
			resp.getWriter().print(runningMigrationsCount.toString());
		}catch(Exception ex) {
			LogWriter.elasticsearch.severe("Exception in getRunningMigrationsCount : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

}
