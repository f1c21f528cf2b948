/*
 * HTTP handlers for the mailbox backup explorer, shared through one lazily created instance. Most
 * handlers URL-decode the "req" parameter as UTF-8 and parse it as JSON. They pass the values to
 * O365ExplorerServer or O365BackupUtil and print the JSON result to the response.
 * getExplorerConstants takes no input and serializes the metadata loaded by
 * MailboxExplorerConstants. Each handler returns null; on any exception it only logs, so the
 * client gets whatever was written before the failure, usually nothing.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Covers deprecated library calls used here, such as StringEscapeUtils.
 */
@SuppressWarnings("deprecation")
public class O365ExplorerClient {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile O365ExplorerClient instance = null;
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static O365ExplorerClient getInstance(){
		if(instance == null){
			synchronized(O365ExplorerClient.class){
				if(instance == null){
					instance = new O365ExplorerClient();
				}
			}
		}
		return instance;
	}
	
	public String getBackupDetails(HttpServletRequest request, HttpServletResponse resp){
		try {
			// A missing req parameter or malformed JSON fails here, before the content type is
			// set. backupIdentifier must be present and readable as a long.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(O365BackupUtil.getBackupDetails(params.getLong("backupIdentifier")).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getBackupDetails: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	
	
	public String getMailBoxFolders(HttpServletRequest request, HttpServletResponse resp){
		try{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print((O365ExplorerServer.getMailBoxFolders(params)).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getMailBoxFolders: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public String getMailBoxStatus(HttpServletRequest request, HttpServletResponse resp){
		try{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print((O365ExplorerServer.getMailBoxStatus(params)).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getMailBoxFolders: "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * The static maps are serialized as they stand, so a failed static load yields empty or
	 * partial objects rather than an error.
	 */
	public String getExplorerConstants(HttpServletRequest request, HttpServletResponse resp){
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject returnValue = new JSONObject();
			returnValue.put("fieldDetails",MailboxExplorerConstants.fieldDetails);
			returnValue.put("searchFolderTypes",new JSONArray(MailboxExplorerConstants.searchFolderTypes));
			// A new instance is created on every call only to rebuild the localized folder labels,
			// which line up index by index with searchFolderTypes.
			returnValue.put("searchFolderTypesUI",new JSONArray(new MailboxExplorerConstants().searchFolderTypesUI));
			returnValue.put("fieldsSearchType", MailboxExplorerConstants.fieldsSearchType);
			returnValue.put("i18nKeys", MailboxExplorerConstants.i18nKeys);
			returnValue.put("defaultSearchFields", MailboxExplorerConstants.defaultSearchFields);
			resp.getWriter().print(returnValue);
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getExplorerConstants: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
		
	public String getMailboxItems(HttpServletRequest request, HttpServletResponse resp){
		try{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			// The server result is cast to JSONObject; any other type throws ClassCastException,
			// which is caught and logged.
			resp.getWriter().print(((JSONObject) O365ExplorerServer.getMailboxItems(params)).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems: "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	public String getMailboxItemsRestoreHistory(HttpServletRequest request, HttpServletResponse resp){
		try{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print((O365ExplorerServer.getMailboxItemsRestoreHistory(params)).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems: "+LogWriter.getStackTrace(e));
		}
		return null;
	}


	public String getItemProperties(HttpServletRequest request, HttpServletResponse resp){
		try {
			// HTML 3 entities are unescaped after URL decoding, so "&quot;" in the payload becomes
			// a quote before JSON parsing.
			JSONObject params = new JSONObject(StringEscapeUtils.unescapeHtml3(URLDecoder.decode(request.getParameter("req"),"utf-8")));
			resp.setContentType("application/json;charset=utf-8");
			ArrayList<String> itemIds = new ArrayList<String>();
            boolean isSearchResult = false;
			// Only docId is read into the query; a missing docId throws JSONException.
			itemIds.add(params.getString("docId"));
			// A one-element id array, so the bool query matches at most the single document with
			// that id.
			IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[] {}));
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(idsQuery);
			// The full params are passed on as well, with isSearchResult fixed to false for this
			// direct lookup.
			resp.getWriter().print(O365ExplorerServer.getItemProperties(params,query,isSearchResult).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getItemProperties: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public String checkAndSaveAttachment(HttpServletRequest request, HttpServletResponse resp){
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(O365ExplorerServer.checkAndSaveAttachment(params).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.checkAndSaveAttachment: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Same server call and output as checkAndSaveAttachment; only the logged method name differs.
	 */
	public String checkAndRenderAttachment(HttpServletRequest request, HttpServletResponse resp){
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(O365ExplorerServer.checkAndSaveAttachment(params).toString());
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.checkAndRenderAttachment: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public String deleteAttachments(HttpServletRequest request, HttpServletResponse resp){
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			// Nothing is printed, so a successful call returns an empty body with the JSON content
			// type.
			O365ExplorerServer.deleteAttachments(params.getJSONArray("attachmentList"));
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.deleteAttachments: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public String getEmbeddedRtfBody(HttpServletRequest request, HttpServletResponse resp){
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			JSONObject returnValue = new JSONObject();
			// The server result is wrapped under "body", giving {"body": ...} to the client.
			returnValue.put("body", O365ExplorerServer.getEmbeddedRtfBody(params));
			resp.getWriter().print(returnValue);
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	public String getMailboxUpn(HttpServletRequest request, HttpServletResponse resp){
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// No content type is set here. mailboxId must be a long, and the reply is
			// {"mailboxName": ...}.
			resp.getWriter().print(new JSONObject().put("mailboxName", O365ExplorerServer.getMailboxUpn(params.getLong("mailboxId"))));
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365ExplorerClient.getMailboxUpn : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
}
