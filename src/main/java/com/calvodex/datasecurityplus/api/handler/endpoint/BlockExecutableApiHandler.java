/*
 * Serves servlet requests for block-executable (process restriction) profiles. It lists profiles
 * and their applications through EmberTables, computes hashes for an uploaded file, saves a
 * profile and runs bulk operations. Profile data is read and written through
 * BlockExecutableDBHandler, and saves are recorded in the technician audit log unless the handler
 * reports a duplicate. Most methods read the DATA_OBJECT JSON parameter and reply through
 * JsonResponse, while calculateHashes writes an HTML script fragment straight to the response. No
 * method catches exceptions, so failures propagate to the caller.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.managenegine.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BlockExecutableApiHandler {

	/**
	 * Volatile, as the double-checked locking in getInstance requires.
	 */
	private static volatile BlockExecutableApiHandler instance = null;

	public static BlockExecutableApiHandler getInstance() {
		if (instance == null) {
			synchronized (BlockExecutableApiHandler.class) {
				if (instance == null) {
					instance = new BlockExecutableApiHandler();
				}
			}
		}
		return instance;
	}
	
	private BlockExecutableApiHandler() {		
	}
	
	/**
	 * Returns only the table data, built from a stored table definition and the request JSON.
	 */
	public void getBlockExeProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		EmberTable emberTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:23"), requestJSON); // No I18N
		
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(emberTable.getEmberTableDataFormat()).toString());
	}
	
	/**
	 * When profile_Id is "new", only the application table is returned. Otherwise profile_Id must
	 * be a numeric String, since it is cast before parsing, and the profile's name, description
	 * and application rules are added to the table data.
	 */
	public void getApplicationsForProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		EmberTable emberTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:24"), requestJSON); // No I18N
		HashMap<Object, Object> emberTableData = emberTable.getEmberTableDataFormat();
		if(!requestJSON.get("profile_Id").equals("new")) { // No I18N
			long profileId = Long.parseLong((String) requestJSON.get("profile_Id")); // No I18N
			// The profile's DataObject is fetched once here and read later for its application
			// rules under the NON_ENDPOINT config type.
			DataObject dataObject = BlockExecutableDBHandler.getInstance().getDataObjectForBlockExeProfile(profileId);
			profileId = Integer.parseInt((String) requestJSON.get("profile_Id")); // No I18N
			// The profile row is looked up once for PROFILE_NAME and again for DESCRIPTION.
			emberTableData.put("PROFILE_NAME", (String) BlockExecutableDBHandler.getInstance().getBlockExeProfileRowForId(profileId).get("PROFILE_NAME")); // No I18N
			emberTableData.put("DESCRIPTION", (String) BlockExecutableDBHandler.getInstance().getBlockExeProfileRowForId(profileId).get("DESCRIPTION")); // No I18N
			emberTableData.put("EXE_DETAILS_FOR_PROFILE", BlockExecutableDBHandler.getInstance().getApplicationRulesFromDataObject(dataObject, CONFIG_TYPE.NON_ENDPOINT));
		}
		
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(emberTableData).toString());
	}

	/**
	 * Replies with an HTML script that fills the parent window's md5Hash, sha256Hash and size
	 * fields, instead of sending JSON.
	 */
	public void calculateHashes(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html"); // No I18N
		PrintWriter out = response.getWriter();
		
		// A "test" directory under the working directory is created if absent and deleted again
		// after the files are processed.
		String uploadPath = System.getProperty("user.dir") + File.separator + "test";
		File uploadDir = new File(uploadPath);
		if (!uploadDir.exists()) {
			uploadDir.mkdir();
		}
		String md5HashString = null,sha256HashString = null;
		long fileSize = 0;
		// The uploaded files come from the MULTIPART_FORM_REQUEST attribute, and with several
		// files the last one's values are written. A file outside the temp directory still sets
		// the size but keeps earlier hashes. For example, a single file outside the temp directory
		// gives the size of that file and the text null for both hashes.
		ArrayList<UploadedFileItem> files = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST"); // No I18N
		for (UploadedFileItem uploadedFileItem : files) {
			File uploadedFile =  uploadedFileItem.getUploadedFile();
			fileSize = uploadedFile.length();
			// only hash files that were stored under the temp directory
			if (uploadedFile.getCanonicalPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath())) { // No I18N
				md5HashString = CommonUtil.computeMD5Hash(uploadedFile.toPath());
				sha256HashString = CommonUtil.computeSHA256Hash(uploadedFile.toPath());
			}
		}
		if(uploadDir.exists()) {
			uploadDir.delete();
		}
		
		// A hash left null is concatenated as the text null.
		String ret = "<script>";
		ret += "window.parent.$('#md5Hash').val('"+md5HashString+"');";
		ret += "window.parent.$('#sha256Hash').val('"+sha256HashString+"');";
		ret += "window.parent.$('#size').val('"+fileSize+"')";
		ret += "</script>";
		out.println(ret);
	}
	
	/**
	 * saveBlockExeProfile returns a status string. "DUPLICATE" skips the audit entry, "true" in
	 * any case counts as success, and any other value counts as failure. The raw status is
	 * returned as STATUS in every case.
	 */
	public void addNewProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<String, Object> responseJSON = new HashMap<String, Object>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		String status = BlockExecutableDBHandler.getInstance().saveBlockExeProfile(jsonData);
		if(!status.equalsIgnoreCase("DUPLICATE")) {
			boolean isSuccess =  status.equalsIgnoreCase("true") ? true : false; // No I18N
			// A profile_Id of "new" marks a create, and any other value marks an update.
			boolean isNew = jsonData.get("profile_Id").equals("new") ? true : false; // No I18N
			// The profile name is trimmed with trimAdvanced before it goes into the audit entry.
			String profileName = EndPointCommonUtil.trimAdvanced(jsonData.get("PROFILE_NAME").toString()); // No I18N

			EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.PROCESS_RESTRICTION, isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[] {profileName});
		}
		responseJSON.put("STATUS",status);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseJSON).toString());
	}

	public void operateOnBlockExeProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> responseJSON = new HashMap<Object, Object>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		// The live request is put into the JSON for the DB handler, and whatever that handler
		// returns is sent back as STATUS.
		jsonData.put("HTTP_REQUEST", request);
		responseJSON.put("STATUS", BlockExecutableDBHandler.getInstance().operateOnBlockExeProfiles(jsonData));
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
	}
	
}
