/*
 * Answers one status-polling request directly and lets other requests through only if the current
 * user's delegated menus allow the requested path. The static tabVsAPIs map, filled by init, links
 * each guarded request path to the menu names that may reach it. For a guarded path, doFilter
 * calls isAuthorized, which finds the user through safeGetUserId and loads that user's menus
 * through getDelegatedActions by reflection. A denial is thrown as an exception, and doFilter
 * writes its message to the response instead of continuing the chain.
 */
package com.calvodex.rmp.integration;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationFilter implements Filter {
    /**
     * Static and shared by every filter instance; holding any one of a path's listed menu names is
     * enough to be let through to that path.
     */
    private static HashMap<String,List<String>> tabVsAPIs = new LinkedHashMap<>();
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    	// init must run before doFilter: while this map is empty, isRMPApi is false for every
    	// path, so every request passes unchecked.
    	tabVsAPIs.put("/BackupScheduler.do", new ArrayList<String>(){{
    		add("BACKUP_SETTINGS");
    		add("RESTORE");
    	}});
    	tabVsAPIs.put("/TenantConfiguration.do", new ArrayList<String>(){{
    		add("BACKUP_SETTINGS");
    		add("RESTORE");
    		add("RESTORE_EXPORT_HISTORY");
    	}});
    	tabVsAPIs.put("/Restore.do", new ArrayList<String>(){{
    		add("RESTORE");
    	}});
    	tabVsAPIs.put("/O365Export.do", new ArrayList<String>(){{
    		add("RESTORE");
    		add("RESTORE_EXPORT_HISTORY");
    	}});
    	tabVsAPIs.put("/MailboxManager.do", new ArrayList<String>(){{
    		add("BACKUP_SETTINGS");
    		add("RESTORE");
    	}});
    	tabVsAPIs.put("/O365Explorer.do", new ArrayList<String>(){{
    		add("RESTORE");
    	}});
    	
    }
    
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	String methodToCall = servletRequest.getParameter("methodToCall");
    	JSONObject retVal = new JSONObject();
    	try {
			// The polling call is answered here, before any authorization, and returns without
			// invoking the chain.
			if(methodToCall != null && methodToCall.equalsIgnoreCase("isMailboxEnumerationInProgress")){
				// The req parameter holds URL-encoded JSON; a missing JOB_ID or O365_ACCOUNT_ID
				// raises JSONException, which is logged and the request then falls through to
				// normal filtering.
				JSONObject tenantParams = new JSONObject(URLDecoder.decode(servletRequest.getParameter("req"), "utf-8"));
				Long jobId = tenantParams.getLong("JOB_ID");
				Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
				retVal = O365Util.isReportRunning(jobId,o365AccountId);
				// status is the inverse of COMPLETED: a result of {"COMPLETED":true} is returned
				// with status false, meaning enumeration is no longer running.
				if(retVal.getBoolean("COMPLETED")) {
					retVal.put("status", false);
				}else {
					retVal.put("status", true);
				}
				servletResponse.getWriter().print(retVal);
				return;
			}
		} catch (JSONException je) {
			LogWriter.office365.severe("Exception in IntegrationFilter for methodName: "+methodToCall+"\nStackTrace: "+LogWriter.getStackTrace(je));
		} 
    	try {
            // isAuthorized either returns true or throws, so on denial the chain is skipped and
            // only the exception message reaches the client.
            if(isAuthorized(servletRequest, servletResponse)){
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }catch (Exception e){
            servletResponse.getWriter().print(e.getMessage());
        }
    }

    /**
     * Returns null both when no credential is bound and when the lookup throws; callers read null
     * as no known user.
     */
    private Long safeGetUserId() {
        try {
            Credential credential = AuthUtil.getUserCredential();
            if(credential == null){
                return null;
            }
            return credential.getUserId();
        } catch (Exception e) {
            LogWriter.office365.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Calls the static getLHS(userId, "EXCHANGE_BACKUP") reflectively and casts its result to
     * JSONObject; returns null when there is no user or a reflective step fails.
     */
    private JSONObject getDelegatedActions() {
        String tabHandlerClassName = "com.calvodex.o365.server.common.TabHandler";
        Long userId = safeGetUserId();
        if(userId == null){
            return null;
        }
        JSONObject dataModel = null;
        try {
            Class<?> tabHandlerClass = Class.forName(tabHandlerClassName);
            Method extTechnicianMethod = tabHandlerClass.getMethod("getLHS", Long.class, String.class);
            dataModel = (JSONObject) extTechnicianMethod.invoke(null,userId,"EXCHANGE_BACKUP");
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogWriter.office365.severe("Exception in IntegrationFilter -> "+ LogWriter.getStackTrace(e));
        }
        return dataModel;
    }

    /**
     * Only requests wrapped as SecurityRequestWrapper can match; any other request type fails the
     * cast and counts as an unguarded path.
     */
    private boolean isRMPApi(ServletRequest servletRequest, ServletResponse servletResponse){
        try {
            String strutsName = ((SecurityRequestWrapper) servletRequest).getValidatedRequestPath();
            if(tabVsAPIs.containsKey(strutsName)){
                return true;
            }
        } catch (ClassCastException e) {
            //Normal Request
        }catch (Exception e){
        	LogWriter.office365.severe("Exception in IntegrationFilter -> "+ e.getMessage());
        }
        return false;
    }

    /**
     * Unguarded paths pass, and so do requests with no delegated data; otherwise some CHILD_MENUS
     * entry's MENU_NAME must be listed for the path. For example, /Restore.do with child menus
     * [BACKUP_SETTINGS] finds no match and throws "00001002".
     */
    private boolean isAuthorized(ServletRequest servletRequest, ServletResponse servletResponse) throws Exception {
        if(!isRMPApi(servletRequest,servletResponse)){
            return true;
        }
        JSONObject dataModel = getDelegatedActions();
        if(dataModel == null){
            return true;
        }
        String api = ((SecurityRequestWrapper) servletRequest).getValidatedRequestPath();
        // A model without CHILD_MENUS yields an empty array, so the loop is skipped and the
        // request is denied.
        JSONArray childMenus = dataModel.has("CHILD_MENUS") ? dataModel.getJSONArray("CHILD_MENUS") : new JSONArray();
        for (int i = 0; i < childMenus.length(); i++) {
        	if(tabVsAPIs.get(api).contains(dataModel.getJSONArray("CHILD_MENUS").getJSONObject(i).getString("MENU_NAME"))){
                return true;
            }
        }
        throw new Exception("00001002");
    }

    @Override
    public void destroy() {

    }
}
