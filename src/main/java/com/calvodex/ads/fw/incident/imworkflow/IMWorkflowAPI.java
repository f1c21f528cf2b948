package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The incident workflow screen's API at /RestAPI/WC/Incident/IMWorkflow?mTCall=&lt;method&gt;: the
 * templates the signed-in user may view (the default method), a template linked to an alert
 * profile, the exports of a workflow's runs and their download. The product's work is done by its
 * workflow implementation (IM_WORKFLOW_IMPL, {@link IMUtil#getWorkflowImpl()}); the request's
 * details come as JSON in the request parameter.
 */
public class IMWorkflowAPI {

    /** {"TEMPLATES":[{TEMPLATE_ID, TEMPLATE_NAME, STATUS}]}; only enabled ones with enabledOnly=true. */
    public void getTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        write(response, new JSONObject().put("TEMPLATES", IMUtil.getTemplateListJSON(getUserId(), null,
                Boolean.parseBoolean(request.getParameter("enabledOnly")), request.getLocale())).toString());
    }

    /** The template configured for the alert profile of PROFILE_ID. */
    public void getConfiguredWorkFlow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        write(response, IMUtil.getWorkflowImpl().getConfiguredWorkFlow(getDetails(request).getLong("PROFILE_ID"), getUserId()).toString());
    }

    /** Links a template to an alert profile; answers {"STATUS": whether it was saved}. */
    public void updateWorkflowDetailsInProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        write(response, new JSONObject().put("STATUS", IMUtil.getWorkflowImpl().updateWorkflowDetailsInProfile(getDetails(request), getUserId())).toString());
    }

    /** The export operations (operation: EXPORT, SHOW_EXPORT_STATUS, DOWNLOAD_FILE, CLEAR_ENTRY). */
    public void exportAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        write(response, IMUtil.getWorkflowImpl().exportAction(getDetails(request).put("USERID", getUserId())));
    }

    /** The export file of the reportid parameter. */
    public void downLoadFile(HttpServletRequest request, HttpServletResponse response) {
        IMUtil.getWorkflowImpl().downloadFile(request, response);
    }

    private static JSONObject getDetails(HttpServletRequest request) {
        String details = request.getParameter("request");
        return details == null || details.isEmpty() ? new JSONObject() : new JSONObject(details);
    }

    private static Long getUserId() {
        return AuthUtil.getUserCredential().getUserId();
    }

    private static void write(HttpServletResponse response, String text) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(text);
    }
}
