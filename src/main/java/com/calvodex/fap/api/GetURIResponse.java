/*
 * Serves compliance report requests for a named user, writing replies straight to the response and
 * always returning null. execute parses the request JSON, works out the user's domain flat name,
 * resolves user and login ids, and installs a credential for that user before dispatching on the
 * operation parameter to the compliance report handler. A user id that cannot be resolved yields
 * an ERROR_CODE 00000008 reply. Any other failure is printed and swallowed with no reply written.
 */
package com.calvodex.fap.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.fap.api.log360.Log360ComplianceReportsHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetURIResponse {
    private Logger logger = Logger.getLogger(GetURIResponse.class.getName());
    /**
     * volatile lets the double-checked locking in getInstance publish one fully built instance to
     * all threads.
     */
    private static volatile GetURIResponse instance = null;
    public static GetURIResponse getInstance(){
        if(instance==null){
            synchronized (GetURIResponse.class) {
                if (instance == null) {
                    instance = new GetURIResponse();
                }
            }
        }
        return instance;
    }

    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String operation=request.getParameter("operation");
        String requestParameter = request.getParameter("request");
        JSONObject responseJSON = new JSONObject();
        if(requestParameter != null){
            try {
                JSONObject requestJSON = new JSONObject(requestParameter);
                String userName = request.getParameter("userName");
                String domainName = request.getParameter("domainName");
                String domainFlatName = request.getParameter("domainFlatName");
                String isProductUser = request.getParameter("isProductUser");
                // The flat name is chosen in order: the built-in authentication domain for product
                // users, then the domainFlatName parameter, then the flat name stored for
                // domainName; if all fail it stays null.
                if ("true".equalsIgnoreCase(isProductUser)) {
                    domainFlatName = ADSAuthenticator.ADS_AUTHENTICATION;
                }
                if(domainFlatName == null){
                    JSONObject domainDetails =  ADSDomainHandler.getDomainDetails(domainName);
                    if(domainDetails.length()!=0){
                        domainFlatName = domainDetails.get("DOMAIN_FLAT_NAME").toString();
                    }
                }
                Long uId=0l;
                try {
                    uId = AuthUtil.getUserId(userName, domainFlatName);
                }catch(Exception e) {
                    logger.info("Unauthorized Technician login in FwDashboard");
                    JSONObject responseData = new JSONObject();
                    responseData.put("ERROR_CODE","00000008");
                    response.getWriter().write(responseData.toString());
                    return null;
                }
                // The report handlers below receive this login id, not the user id.
                Long loginId = CommonUtil.getLoginId(uId, domainFlatName);
                SelectQuery sql = new SelectQueryImpl(new Table("AaaUser"));
                sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), loginId, 0));
                WritableCredential cred = new WritableCredential();
                cred.setUserId(uId);
                cred.setLoginName(userName);
                cred.setDomainName(domainFlatName);
                // The credential is installed before the switch so it is already in place while
                // the handlers run.
                AuthUtil.setUserCredential(AuthUtil.transform(cred));
                // A null operation makes the string switch throw NullPointerException, which the
                // catch below swallows.
                switch (operation){
                    case "getComplianceData":{
                        // Criteria lookups reply with the users or monitors list; any other
                        // component name sends an empty object, and a missing name sends nothing.
                        if ("GET_ADDITIONAL_CRITERIA".equalsIgnoreCase(requestJSON.optString("ACTION", ""))){
                            if(requestJSON.has("CRITERIA_COMPONENT_NAME")) {
                                String criteriaName = requestJSON.get("CRITERIA_COMPONENT_NAME").toString();
                                if ("users".equalsIgnoreCase(criteriaName)) {
                                    responseJSON = Log360ComplianceReportsHandler.fetchUsersList(requestJSON, true);
                                } else if ("monitors".equalsIgnoreCase(criteriaName)) {
                                    responseJSON = Log360ComplianceReportsHandler.fetchMonitorsList(requestJSON, true);
                                }
                                JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
                            }
                            return null;
                        }
                        Log360ComplianceReportsHandler.getReportData(request, response, loginId);
                        return  null;
                    }
                    case "exportComplianceData":{
                        Log360ComplianceReportsHandler.exportFromReportsForLog360(request, response, loginId);
                        return null;
                    }
                    // Unknown operations write no reply.
                    default:{
                        return null;
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                return  null;
            }

        }
        // Reached only when the request parameter is missing, and sends an empty JSON object.
        JsonResponse.getInstance().sendResponse(response,responseJSON.toString());
        return  null;
    }
}
