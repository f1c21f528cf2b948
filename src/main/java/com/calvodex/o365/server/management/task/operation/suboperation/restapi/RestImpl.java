/*
 * Runs one Graph API call as a task sub-operation. executeOperation checks the input against the
 * availability rule and then passes it to executeOperationWithOutValidation. That method fills the
 * URL template and the JSON body from the input, gets a token and Graph address for the input's
 * O365_ACCOUNT_ID through getToken, sends the request and records success or failure in
 * opInfoStatus. getToken reads the account row and its app registration row and asks TokenVendor
 * for an app token.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An operation made by one REST call to the Graph API, with the app registration of the input's
 * account (O365RestAPIDetails, O365AccountConfiguration).
 */
public class RestImpl extends SubOperationImpl {

    protected final RestAPIRequest request;
    protected final String appName;

    public RestImpl(Long executionId, RestAPIRequest request, String appName) {
        super(executionId);
        this.request = request;
        this.appName = appName;
        define(request.getDefinition());
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj, JSONObject opInfoStatus) throws Exception {
        List<String> errors = new ArrayList<String>();
        // The rule collects its messages into errors; on failure they are sent as one JSON array
        // string, such as ["a","b"], and no request is made.
        if (!getAvailabilityRule().validate(inputObj, errors)) {
            throw new TaskRuleValidationException(new JSONArray(errors).toString(), 0);
        }
        return executeOperationWithOutValidation(inputObj, opInfoStatus);
    }

    /**
     * Sends the call: the URL's placeholders take the input's values, and the parameters that are
     * not ignored form the JSON body (the input's value, else the parameter's own).
     */
    public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject opInfoStatus) throws Exception {
        String url = this.request.getUrl();
        // Each input key replaces every "{key}" in the URL with its URL-encoded value, so
        // "/users/{UserId}" with UserId "a b" becomes "/users/a+b"; keys without a placeholder
        // leave the URL unchanged.
        for (String key : inputObj.keySet()) {
            url = url.replace("{" + key + "}", URLEncoder.encode(inputObj.get(key).toString(), "UTF-8"));
        }
        JSONObject body = new JSONObject();
        for (Parameter parameter : getParameterList()) {
            if (parameter.isIgnored()) {
                continue;
            }
            // An input value overrides the parameter's default; a parameter with neither is left
            // out of the body rather than sent as null.
            Object value = inputObj.has(parameter.getName()) ? inputObj.get(parameter.getName()) : parameter.getDefaultValue();
            if (value != null) {
                body.put(parameter.getName(), value);
            }
        }
        String[] token = getToken(inputObj.getLong("O365_ACCOUNT_ID"));
        // The Graph address returned with the token goes in front of the relative URL. GET and
        // DELETE send no body; any other method, including the default POST, sends the JSON body
        // even when it is {}.
        HttpResponse response = RequestHandler.makeRequest(token[1] + url, token[0], this.request.getMethod(),
                "GET".equalsIgnoreCase(this.request.getMethod()) || "DELETE".equalsIgnoreCase(this.request.getMethod()) ? null : body.toString(), null, null);
        // A response without an entity is read as "", so a failure then falls back to the "HTTP
        // <status>" message.
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        // Integer division keeps only the hundreds digit, so 200 or 204 gives 2 and counts as
        // success.
        if (status / 100 == 2) {
            updateResult(opInfoStatus, "o365.mgmt.success", TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
        } else {
            String message = text;
            try {
                // {"error":{"message":"m"}} gives "m"; an error object without a message keeps the
                // whole text. A body that is not JSON, or has no error object, throws into the
                // catch, which keeps the text or, if it is empty, gives "HTTP 404" for a 404.
                message = new JSONObject(text).getJSONObject("error").optString("message", text);
            } catch (Exception e) {
                message = text.isEmpty() ? "HTTP " + status : text;
            }
            updateResult(opInfoStatus, message, TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
        }
        return opInfoStatus;
    }

    /**
     * [token, Graph address] for the account.
     */
    private static String[] getToken(long accountId) throws Exception {
        DataObject account = CommonUtil.getPersistence().get("O365AccountConfiguration",
                new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        DataObject app = CommonUtil.getPersistence().get("O365RestAPIDetails",
                new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        // Both rows are required; the exception carries a message key, not the message text.
        if (account.isEmpty() || app.isEmpty()) {
            throw new Exception("o365.mgmt.error_msg.error.account_not_configured");
        }
        Row accountRow = account.getFirstRow("O365AccountConfiguration");
        Row appRow = app.getFirstRow("O365RestAPIDetails");
        Object environmentId = accountRow.get("AZURE_ENVIRONMENT");
        // A null AZURE_ENVIRONMENT is read as the id 1 before the id is mapped to an Environment.
        Environment environment = Environment.getEnvironmentName(Environment.getEnvNamefromId(environmentId == null ? 1 : ((Number) environmentId).intValue()));
        JSONObject token = TokenVendor.getAppToken(accountRow.get("O365_ACCOUNT").toString(), appRow.get("APPLICATION_ID").toString(),
                appRow.get("APPLICATION_SECRET").toString(), environment.msGraph(), environment.name());
        // Without an access_token, the reply's ERROR_MSG becomes the exception message, or "" when
        // the reply has none.
        if (!token.has("access_token")) {
            throw new Exception(token.optString("ERROR_MSG"));
        }
        return new String[] {token.getString("access_token"), environment.msGraph()};
    }
}
