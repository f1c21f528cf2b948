/*
 * Performs dashboard write operations (adding a widget, editing a widget, pinning a report) named
 * in a JSON "request" parameter, and writes a JSON status back. The two public entry points share
 * one body, and a static instance lets other code call them directly.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActionServlet extends HttpServlet {
    /**
     * Created with a plain constructor, so this instance is separate from any copy the container
     * manages.
     */
    private static final DashboardActionServlet INSTANCE = new DashboardActionServlet() ;

    public static DashboardActionServlet getInstance() {
        return INSTANCE;
    }

    public void addDashboardWidget(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        dashBoardActions(request,response);
    }

    public void editDashboardWidget(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        dashBoardActions(request,response);
    }


    /**
     * When the "request" parameter is missing, nothing is written to the response at all.
     */
    protected void dashBoardActions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request =  elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if(request!=null){

            try {
                // Checked before parsing, so in demo mode every operation is refused with 7426.
                if(CommonUtil.isDemo()){
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                JSONObject reqJsonObject = new JSONObject(request);
                String operation = reqJsonObject.optString("OPERATION",null);
                // An OPERATION that matches no case still reports status 0. A missing OPERATION
                // gives null, and a string switch on null throws NullPointerException, which the
                // generic catch takes.
                switch (operation){
                    case "ADD_WIDGET":
                        DashboardUtils.addWidget(reqJsonObject);
                        break;
                    case "EDIT_WIDGET":
                        DashboardUtils.editWidget(reqJsonObject);
                        break;
                    case "PIN_TO_DASHBOARD":
                        DashboardUtils.pinReportToDashboard(reqJsonObject);
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

            } catch (JSONException e) {
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (BaseStatusCode baseStatusCode) {
                baseStatusCode.printStackTrace();
                responseBuilder.setStatus(baseStatusCode);
            } catch (Exception e) {
                // This catch sets no status, so the written response carries only the builder's
                // default.
                e.printStackTrace();
            }
            elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
        }
    }

}
