/*
 * Runs workgroup operations posted as a JSON string in the "request" parameter. The parsed object
 * goes through resolveDefaultEncytdFields, and then OPERATION picks one of four actions: delete a
 * workgroup, reload all workgroups, reload one workgroup's devices, or update a workgroup from its
 * name and optional credentials. Each branch reports to one ResponseBuilder. Thrown errors become
 * status codes instead of reaching the container. The status message is resolved in the caller's
 * locale and written once as JSON at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.config.workgroup;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkgroupOperationServlet extends HttpServlet {
    /**
     * Instance field shared by every request this servlet serves; it supplies the localized
     * success messages.
     */
    ProductBundle i18n = ProductBundle.getInstance();
    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // A missing parameter skips all processing and yields status 7427 in the final else.
        String request =  elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if(request!=null){

            try {
                JSONObject reqJsonObject = new JSONObject(request);
                elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
                String operation = reqJsonObject.optString("OPERATION", null);

                // DELETE, REFRESH and REFRESH_DEVICES match in any letter case. The UPDATE check
                // further down is case-sensitive, so "update" in lower case ends in 7427.
                if (operation.equalsIgnoreCase("DELETE")) {
                    // getInt throws JSONException when WORKGROUP_ID is absent or not numeric, and
                    // that is reported as 6913.
                    Integer workgroupId = reqJsonObject.getInt("WORKGROUP_ID");
                    WorkgroupHandler.deleteWorkgroup(workgroupId);
                    responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.deleted.workgroup.successfully"));
                } else if (operation.equalsIgnoreCase("REFRESH")) {
                    // Fully qualified because the imported WorkgroupHandler used for DELETE is a
                    // different class with the same simple name.
                    com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.reloadWorkgroupDetails();
                    responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.reload.workgroups.success"));
                } else if(operation.equalsIgnoreCase("REFRESH_DEVICES")){
                    // No custom message is set here, so the response carries whatever default
                    // status the builder resolves.
                    com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.reloadWorkgroupDevices(reqJsonObject.getLong("WORKGROUP_ID"));
                } else {
                    String workgroupName = reqJsonObject.optString("WORKGROUP_NAME", null);
                    String isAuthReq = reqJsonObject.optString("IS_AUTH_REQUIRED", null);
                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either case gives a null username.
                    String username = reqJsonObject.isNull("USERNAME") ? null : reqJsonObject.optString("USERNAME", null);
                    String password = reqJsonObject.isNull("PASSWORD") ? null : reqJsonObject.optString("PASSWORD", null);
                    Properties properties = new Properties();
                    // Properties.setProperty rejects null values with NullPointerException, so a
                    // missing WORKGROUP_NAME or IS_AUTH_REQUIRED ends in the generic 4097 handler.
                    properties.setProperty("WORKGROUP_NAME", workgroupName);
                    properties.setProperty("IS_AUTH_REQUIRED", isAuthReq);
                    // parseBoolean is true only for "true" in any case. "yes" or a missing value
                    // counts as false, and the credentials are then ignored.
                    if (Boolean.parseBoolean(isAuthReq)) {

                        // When authentication is on, both credentials are required before anything
                        // is stored.
                        if (username == null || password == null) {
                            throw BaseStatusCode.getBaseStatusCode(7427);
                        }
                        properties.setProperty("USERNAME", username);
                        properties.setProperty("PASSWORD", password);
                    }
                    // Any operation not matched above other than exactly "UPDATE", for example
                    // "ADD", is rejected with 7427 after the properties are built.
                    if (operation.equals("UPDATE")) {
                        com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler.updateWorkgroup(properties);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.updated.workgroup.successfully"));
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                }
            }catch(BaseStatusCode baseStatusCode){
                responseBuilder.setStatus(baseStatusCode);
            }catch(JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6913));
            } catch(Exception e) {
                // The exception message fills both message arguments of the 4097 status.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(4097, e.getMessage(), e.getMessage(), ""));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs on every path, because each branch above only updates the builder.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

}
