/*
 * Receives files uploaded while a user composes a mail: ordinary attachments and inline images.
 * Both entry points refuse uploads when the cluster does not allow file updates, record the upload
 * with FileUploadHandler, and then store the file through FileAttachmentHandler. Attachments for
 * one editor share a temporary folder. The first request registers the folder for the logged-in
 * user, and the reply hands back its identifier so later requests reuse that folder. Errors go
 * through handleException, which decides whether the user is logged out and which eSTATUS key the
 * reply carries.
 */
package com.calvodex.adssp.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.common.FileAttachmentHandler;
import com.calvodex.adssp.server.security.FileUploadHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FileAttachmentServlet {
	
	private static final Logger LOGGER = Logger.getLogger(FileAttachmentServlet.class.getName());
	private static volatile FileAttachmentServlet instance = null;
	
	/**
	 * Lazily creates the shared instance, using double-checked locking on the class together with
	 * the volatile field.
	 */
	public static FileAttachmentServlet getInstance() {
		if (instance == null) {
			synchronized (FileAttachmentServlet.class) {
				if (instance == null) {
					instance = new FileAttachmentServlet();
				}
			}

		}
		return instance;
	}
	
	/**
	 * This method will used to handle the attaching the file that user selects while composing mail.
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	public void fileAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try {
			// This early reply is sent with setResponseJSON, while the normal path ends with
			// setResponseText.
			if (!ClusterUtil.isFileUpdateAllowed()) {
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				CommonUtil.setResponseJSON(response, responseObj.toString());
				return;
			}
			
			FileUploadHandler.getInstance().trackMailAttachment(request);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			File uploadedFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
			String editorId = request.getParameter("EDITOR_ID");
			
			// With no uploaded file or no EDITOR_ID, nothing is stored and the reply is an empty
			// JSON object.
			if(uploadedFile != null && !StringUtil.isEmpty(editorId)){
				String folderName = "";
				// With file request, Editor ID value will be send along with form data.
				String uniqueFolderID = request.getParameter(editorId+"_FOLDER_NAME");
				if(StringUtil.isEmpty(uniqueFolderID)){
					// New folder will be created only with first file attach request. 
					// From the next request, same unique id will be passed along with request, so there is no need to generate same time.
					folderName = Long.toString(System.currentTimeMillis());
					// The folder on disk is named after the current time in milliseconds. The
					// client only ever receives the numeric identifier that maps to it for this
					// login.
					uniqueFolderID = Long.toString(FileAttachmentHandler.createMailAttachmentIdentifier(loginId, folderName));
				} else {
					// retrieve buffer table value of uniqueFolderId
					folderName = FileAttachmentHandler.getBufferTableData(uniqueFolderID, loginId);
					if(StringUtil.isEmpty(folderName)) {
						throw new Exception("Invalid folder identifier");
					}
				}
				
				String directory = FileAttachmentHandler.BASE_TEMP_DIRECTORY + File.separator + folderName;
				
				// Only the last path segment of the client's name is kept; "." and ".." are
				// refused because they would name a directory rather than a file.
				String fileName = getBaseFileName(ClientUtil.getUploadedFileName(request, "UPLOADED_FILE"));
				if (StringUtil.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
					throw new Exception("Invalid file name");
				}
				fileName = fileName.replaceAll(" ", "_");
				
				FileAttachmentHandler.storeFile(uploadedFile , directory, fileName);
				responseObj.put("FOLDER_NAME", uniqueFolderID);
				responseObj.put("FILE_URL", fileName);
				responseObj.put("FILE_NAME", fileName);
				responseObj.put("sSTATUS","adssp.common.text.success");
			}
		} catch(Exception e){
			handleException(responseObj, e, request, response, false);
		}
		CommonUtil.setResponseText(response, responseObj.toString());
	}
	
	public void imageAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObj = new JSONObject();
		try{
			if (!ClusterUtil.isFileUpdateAllowed()) {
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
				CommonUtil.setResponseJSON(response, responseObj.toString());
				return;
			}
			
			// Unlike fileAttachment, this method reads the file before calling
			// trackMailAttachment, and it needs no editor or folder identifiers.
			File uploadedFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
			FileUploadHandler.getInstance().trackMailAttachment(request);
			if(uploadedFile != null) {
				// The nanoTime prefix is joined to the base name with no separator, so spaces also
				// become underscores. For example, 123456789 and "my logo.png" give
				// 123456789my_logo.png.
				String tmpFileName = Long.toString(System.nanoTime());
				String fileName = tmpFileName + getBaseFileName(ClientUtil.getUploadedFileName(request, "UPLOADED_FILE"));
				fileName = fileName.replaceAll(" ", "_");
				FileAttachmentHandler.storeFile(uploadedFile, FileAttachmentHandler.IMAGE_LINKS,fileName);
				String fileURL = "../image_links/" + fileName;
				responseObj.put("FILE_NAME", fileName);
				responseObj.put("FILE_URL", fileURL);
				responseObj.put("sSTATUS","adssp.common.text.success");
			}
			
		} catch (Exception e) {
			handleException(responseObj, e, request, response, true);
		}
		CommonUtil.setResponseText(response, responseObj.toString());
	}
	
	/**
	 * Cuts at the last forward or back slash, whichever comes later. For example, "C:\docs\a.pdf"
	 * gives "a.pdf". With no slash, lastIndexOf returns -1 and the whole name is returned.
	 */
	private static String getBaseFileName(String fileName) {
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(index + 1);
	}
	
	/**
	 * When hasHyperlinkError is true, the user is always logged out. Otherwise a logout happens
	 * only for the suspicious-upload message, and any other error gets the generic attachment
	 * error key. If anything in here throws, including equals on a null exception message, the
	 * catch logs the user out and replies with the suspicious-upload key.
	 */
	private void handleException(JSONObject responseObj, Exception error, HttpServletRequest request, HttpServletResponse response, boolean hasHyperlinkError) {
		try {
			if (hasHyperlinkError) {
				LOGGER.log(Level.SEVERE, "Going to logout this user in File Attachment Servlet ", error);
				AuthHandler.logout(request, response);
				responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("adssp.security.alert.suspiciousupload.logout.error_msg_without_hyperlink"));
			} else if (error.getMessage().equals("adssp.security.alert.suspiciousupload.logout.error_msg")) {
				LOGGER.log(Level.SEVERE, "Going to logout this user in File Attachment Servlet ",error);
				AuthHandler.logout(request, response);
				responseObj.put("eSTATUS", "adssp.security.alert.suspiciousupload.logout.error_msg");
			} else {
				responseObj.put("eSTATUS", "adssp.common.file.pass_exp.attach_err");
				LOGGER.log(Level.SEVERE,"Exception in imageAttachment method ",error);
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE, "Going to logout this user in File Attachment Servlet ",error);
			AuthHandler.logout(request, response);
			responseObj.put("eSTATUS", "adssp.security.alert.suspiciousupload.logout.error_msg");
		}
	}
	
}
