/*
 * Handles POSTed cloud account requests by parsing the JSON in the request parameter, resolving
 * its default encrypted fields and dispatching on OPERATION to the matching
 * AddorUpdateCloudAccount call. Before dispatch, the two privilege helpers together reject any
 * operation outside the five known ones with status 7426. Only GET_DETAILS puts data into the
 * response; the other operations report through the builder's default status. Errors end up as a
 * status on the ResponseBuilder, and one localized JSON response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.config.cloudaccounts;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cloud.AddorUpdateCloudAccount;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class CloudConfigServlet extends HttpServlet {

    protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject params =new JSONObject(request);
                // Called with an empty array of extra field names, so only the handler's default
                // fields are resolved before any operation reads params.
                elarequestHandler.resolveDefaultEncytdFields(params, new String[0]);
                boolean status = true;
                String operation = params.optString("OPERATION", null);
                String accountType = params.optString("ACCOUNT_TYPE" , null);
                // Both helpers return true only for names outside their lists, and every name on
                // the shorter list is also on the longer one, so the throw fires for unknown
                // operations only; a null OPERATION makes the helpers' switch throw
                // NullPointerException, reported as 7427.
                if(checkAdminPrivilege(elarequestHandler, operation) && checkDemoPrivilege(operation)) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                // No default branch is needed here because unknown operations were already
                // rejected above.
                switch (operation) {
                    case "GET_DETAILS":
                        // NumberUtils.toLong returns 0 for a missing or non-numeric ACCOUNT_ID, so
                        // the lookup runs with 0 instead of failing here.
                        Long accountId = NumberUtils.toLong(params.optString("ACCOUNT_ID" , null));
                        responseBuilder.setResponse(AddorUpdateCloudAccount.getAccountDetails(accountId));
                        break;
                    case "ADD_ACCOUNT" :
                        AddorUpdateCloudAccount.addCloudAccount(params,accountType);
                        break;
                    case "DELETE_ACCOUNT" :
                        // Same conversion as GET_DETAILS: a missing or bad ACCOUNT_ID becomes 0
                        // and is passed to deleteAccount.
                        Long accountID = NumberUtils.toLong((params.optString("ACCOUNT_ID" , null)));
                        AddorUpdateCloudAccount.deleteAccount(accountID);
                        break;
                    case "UPDATE_ACCOUNT" :
                        AddorUpdateCloudAccount.updateAccount(params,accountType);
                        break;
                    case "VERIFY" :
                        AddorUpdateCloudAccount.verifyAccount(params,accountType);
                        break;

                }


            } catch (BaseStatusCode baseStatusCode) {
                baseStatusCode.printStackTrace();
                responseBuilder.setStatus(baseStatusCode);
            } catch (Exception e) {
                // Every failure other than a BaseStatusCode, including a JSON parse error, is
                // reported as 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        }
        else
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));

        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());

    }

    /**
     * Returns false for the four account-changing and verify operations and true for anything
     * else, GET_DETAILS included.
     */
    private Boolean checkDemoPrivilege(String operation) {
        switch (operation) {
            case "ADD_ACCOUNT":
            case "DELETE_ACCOUNT":
            case "UPDATE_ACCOUNT":
            case "VERIFY":
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false for all five supported operations and true otherwise, so this helper alone
     * decides which operations pass the combined check in doPost.
     */
    private Boolean checkAdminPrivilege(ClientRequestHandler elarequestHandler, String operation) {
        switch (operation) {
            case "ADD_ACCOUNT":
            case "DELETE_ACCOUNT":
            case "UPDATE_ACCOUNT":
            case "VERIFY":
            case "GET_DETAILS":
                return false;
            default:
                return true;
        }
    }
}
