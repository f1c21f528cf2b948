/*
 * Handles requests to create, rename and delete tags. Each handler parses the JSON in the
 * DATA_OBJECT request parameter, passes the change to DspTagManager, records an internal audit
 * entry whose action and severity follow the returned status, and then writes the manager's result
 * map back as JSON. The handlers share no mutable state, and the single instance is built lazily
 * by getInstance. Each handler needs the manager's map to hold a Boolean under "status", because
 * the unboxing cast fails when that key is absent.
 */
package com.calvodex.dsp.client.api.handler.tags;

import com.calvodex.dsp.framework.component.tags.DspTagManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DspTagHandler {

    private static Logger logger = Logger.getLogger(DspTagHandler.class.getName());
    /**
     * volatile makes a thread that reads a non-null value here see a fully constructed object.
     * Double-checked locking depends on this.
     */
    private static volatile DspTagHandler instance = null;

    //Constructor made private to create object of this class only through method.
    private DspTagHandler() {
    }

    /**
     * Method that creates object of DspTagHandler if it is not created, and returns instance.
     */
    public static DspTagHandler getInstance() {
        // The unlocked check skips synchronization once the instance exists.
        if (instance == null) {
            synchronized (DspTagHandler.class) {
                // The second check, inside the lock, stops two threads that both saw null from
                // each building an instance.
                if (instance == null) {
                    instance = new DspTagHandler();
                }
            }
        }
        return instance;
    }

    public void addTag(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A missing parameter or malformed JSON makes the constructor throw before any audit entry
        // is written. The exception then reaches the caller through the throws clause.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap();
        String tagName = jsonData.getString("TAG_NAME");
        resultMap = DspTagManager.getInstance().addTagToDB(tagName);

        // Success is audited as CREATE with SEVERITY_ATTENTION, and failure as CREATE_FAIL with
        // SEVERITY_CRITICAL. Both entries carry the requested tag name.
        if ((Boolean) resultMap.get("status")) {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "dsp.auditing.admin.tag.create", null, tagName, null, null, "DATASECURITY PLUS", request);
        } else {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "dsp.auditing.admin.tag.create_fail", null, tagName, null, null, "DATASECURITY PLUS", request);
        }
        // The response is sent whatever the outcome, so the client gets the manager's whole map,
        // including "status".
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void editTag(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap();
        Long tagId = jsonData.getLong("TAG_ID");
        String tagName = jsonData.getString("TAG_NAME");
        resultMap = DspTagManager.getInstance().editTagInDB(tagId, tagName);

        // Reading the old name before the branch lets both the success audit and the failure audit
        // record the old and new names.
        String oldTagName = (String) resultMap.get("oldTagName");
        if ((Boolean) resultMap.get("status")) {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "dsp.auditing.admin.tag.edit", oldTagName, tagName, null, null, "DATASECURITY PLUS", request);
        } else {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.auditing.admin.tag.edit_fail", oldTagName, tagName, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    public void deleteTag(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap();
        Long tagId = jsonData.getLong("TAG_ID");
        resultMap = DspTagManager.getInstance().deleteTagFromDB(tagId);

        // The delete request carries only the id, so the name written to the audit comes from the
        // manager's result map.
        String tagName = (String) resultMap.get("tagName");
        if ((Boolean) resultMap.get("status")) {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "dsp.auditing.admin.tag.delete", null, tagName, null, null, "DATASECURITY PLUS", request);
        } else {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "dsp.auditing.admin.tag.delete_fail", null, tagName, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

}
