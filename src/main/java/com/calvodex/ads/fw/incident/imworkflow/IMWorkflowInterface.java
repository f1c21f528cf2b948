/*
 * A contract with no code of its own: the product supplies the object that
 * IMUtil.getWorkflowImpl() returns, and IMWorkflowAPI forwards four of its requests to it. For
 * those four, the API passes the parsed request JSON or the raw servlet objects together with the
 * signed-in user's id. It writes whatever JSON comes back straight to the response.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.nf.NotificationProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's part of the incident workflows (IM_WORKFLOW_IMPL in the ObjectFactory): the
 * credentials of target machines, access rules, inputs taken from alerts, audits and the
 * product's own data of an execution.
 */
public interface IMWorkflowInterface {

    String getColumnValue(Long templateId, String columnName);

    Properties getWFCredentials(Properties details) throws Exception;

    String checkTemplateStatus(Long templateId) throws Exception;

    void addDelegationDetails(JSONObject responseJson, Long userId) throws Exception;

    boolean isAdminUser(Long userId);

    /**
     * IMWorkflowAPI adds USERID to the request JSON before calling this. The returned string is
     * written unchanged under an application/json content type, so it has to be JSON text already.
     */
    String exportAction(JSONObject details);

    /**
     * Gets the raw servlet request and response and so writes its own body and headers;
     * IMWorkflowAPI sets no content type before this call.
     */
    void downloadFile(HttpServletRequest request, HttpServletResponse response);

    String requestRemoteMachines(HttpServletRequest request, HttpServletResponse response, String parameters, String type) throws JSONException;

    String getEmailBody(String message, JSONObject mailProps);

    String formatDate(Long timeInMilli, HttpSession session);

    String decryptRequestString(String value);

    boolean isAuthorised(String action, HttpServletRequest request);

    boolean isAuthorised(String action, Long userId);

    void auditTemplateChange(DataObject dataObject, String templateName);

    void auditTemplateChange(int changeType, String templateName);

    void auditCredentialChange(int changeType, String templateName);

    JSONArray getInputOptions(String name) throws Exception;

    boolean isDailyLimitExceeded(String notifType);

    void updateDailyCount(String notifType);

    String getSeverityString(String severity, String hostType, String formatID);

    HashMap getInputDetails(JSONObject customInput, String logUUID, Long templateId, String inputName, Boolean isOnDemandExecution, Long profileId);

    HashMap getInputDetails(JSONObject customInput, Map log, Long templateId, String inputName, Boolean isOnDemandExecution, NotificationProfile notificationProfile);

    HashMap getInputDetails(HashMap inputMap, JSONObject log, Long templateId, String profile, Boolean isCorrelationLog, Boolean isOnDemandExecution, NotificationProfile notificationProfile);

    void updateExecutionStatus(String logUUID, Long executionId, String templateName, String inputName);

    /**
     * The whole parsed request JSON is passed as it came; the returned Boolean becomes the STATUS
     * value of the API's answer.
     */
    Boolean updateWorkflowDetailsInProfile(JSONObject request, Long userId) throws Exception;

    /**
     * IMWorkflowAPI reads profileId with getLong, which throws when PROFILE_ID is absent, and
     * writes the result's toString() as the response body.
     */
    JSONObject getConfiguredWorkFlow(Long profileId, Long userId) throws Exception;

    JSONObject getProductCustomQueries(String searchText);

    void setProductCustomData(JSONObject jsonObj, DataObject dataObj, Long executionId);

    JSONObject getWorkFlowStatus(Object executionId, Locale locale) throws Exception;

    boolean isAllowedToViewTemplate(Long templateId, Long userId);

    JSONObject getIntegrationDetails(Long categoryId);

    void updateIntegrationDetails(Long categoryId, boolean isIntegrated);

    Object implementProductCustomExecutionLogic(String logic, Object objectParam);
}
