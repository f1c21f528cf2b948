/*
 * Defines the common contract for profile exporters: init prepares the shared dataInstance for a
 * user, doExport turns one profile into JSON, and handleFinalResult wraps that JSON in an XML
 * element.
 */
package com.calvodex.ela.server.common.exportimporthandler.exportprofile;

import com.calvodex.ela.server.common.exportimporthandler.ProfileExportImportDataClass;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ProfileExport {
	
	public ProfileExportImportDataClass dataInstance = new ProfileExportImportDataClass();
	
	public abstract void init(Long userID) throws JSONException;

	public abstract JSONObject doExport(Long profileID, Map<String, Object> commonDataMap) throws Exception;

	public abstract Element handleFinalResult(JSONObject result, Document doc);
	
}
