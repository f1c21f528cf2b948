package com.calvodex.wsmfw.apf.acf.bean.io;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Input for one APF action. It holds the app, entity and action identifiers, the resolved builder,
 * executor, parser and URL IDs, and the URL, header, param and property maps. Constructors take
 * either names, which build() resolves, or IDs directly.
 */
public class APFActionInput implements Serializable, Cloneable {

  /**
   * Serialized instances only deserialize while this value matches, so change it only when the
   * serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 2L;
  private Long appId = null;
  private Long appConfigId = null;
  private String entityName = null;
  private String actionName = null;
  private Long credentialId = null;
  private BaseCredential baseCredential = null;
  private Object requestId = null;
  private Long appEntityActionId = null;
  private Long appActionExecutionId = null;
  private HashMap<Object, Object> urlValues = null;
  private HashMap<Object, Object> headerValues = null;
  private HashMap<Object, Object> paramValues = null;
  private HashMap<Object, Object> properties = null;
  private Long appEntityId = null;
  private Long urlId = null;
  private Long builderId = null;
  private Long executorId = null;
  private Long parserId = null;
  private Long executableEventGroupId = null;
  /**
   * These two fields are public and also have setters. isRetryEnabled starts true, so retry stays
   * on unless setActionRetry(false) is called.
   */
  public Long executableActionGroupId = null;
  public boolean isRetryEnabled = true;

  /**
   * Default constructor for framework internal usage
   */
  public APFActionInput() {
  }

  /**
   * Fills only the builder, executor and parser IDs; every other field stays null.
   */
  public APFActionInput(Long executionId) throws Exception {
    setBuilderParserExecutorId(executionId);
  }

  public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName) {
    this.appId = appId;
    this.appConfigId = appConfigId;
    this.entityName = entityName;
    this.actionName = actionName;
  }

  /**
   * This and the next constructor leave appConfigId null. They differ only in taking a stored
   * credential ID or a credential object.
   */
  public APFActionInput(Long appId, String entityName, String actionName, Long credentialId) {
    this.appId = appId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.credentialId = credentialId;
  }

  public APFActionInput(Long appId, String entityName, String actionName, BaseCredential baseCredential) {
    this.appId = appId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.baseCredential = baseCredential;
  }

  /**
   * Supplies appEntityActionId directly, so build() skips the name lookup. entityName and
   * actionName stay null here.
   */
  public APFActionInput(Long appId, Long appEntityActionId, Long appEntityId, Long appActionExecutionId) {
    this.appId = appId;
    this.appEntityActionId = appEntityActionId;
    this.appEntityId = appEntityId;
    this.appActionExecutionId = appActionExecutionId;
  }

  public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap<Object, Object> properties) {
    this.appId = appId;
    this.appConfigId = appConfigId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.properties = properties;
  }

  public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap<Object, Object> urlValues, HashMap<Object, Object> properties) {
    this.appId = appId;
    this.appConfigId = appConfigId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.urlValues = urlValues;
    this.properties = properties;
  }

  public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap<Object, Object> urlValues, HashMap<Object, Object> headerValues, HashMap<Object, Object> properties) {
    this.appId = appId;
    this.appConfigId = appConfigId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.urlValues = urlValues;
    this.headerValues = headerValues;
    this.properties = properties;
  }

  public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap<Object, Object> urlValues, HashMap<Object, Object> headerValues, HashMap<Object, Object> paramValues, HashMap<Object, Object> properties) {
    this.appId = appId;
    this.appConfigId = appConfigId;
    this.entityName = entityName;
    this.actionName = actionName;
    this.urlValues = urlValues;
    this.headerValues = headerValues;
    this.paramValues = paramValues;
    this.properties = properties;
  }

  public void setBuilderParserExecutorId(Long executionId) throws Exception {
    // Expects an APFActionExecutions row for executionId, since its columns are read straight
    // away.
    Row appEntityActionRow = (Row) DBUtil.getRowFromTable("APFActionExecutions", "ACTION_EXECUTION_ID", executionId);
    // The casts to Long fail with ClassCastException if a column holds another type; a null column
    // simply yields a null ID.
    this.builderId = (Long) appEntityActionRow.get("BUILDER_ID");
    this.executorId = (Long) appEntityActionRow.get("EXECUTOR_ID");
    this.parserId = (Long) appEntityActionRow.get("PARSER_ID");
  }

  /**
   * Method to build APFActionInput. If no entity action ID is set, fetches the entity action row for the appId,
   * entityName and actionName and collects its APP_ENTITY_ACTION_ID, APP_ENTITY_ID and ACTION_EXECUTION_ID.
   * Then looks up the URL ID mapped to the entity action, if any.
   *
   * @return APFActionInput
   *
   * @throws Exception - Throws Exception when the lookup fails
   */
  public APFActionInput build() throws Exception {
    // The name lookup runs only while appEntityActionId is unset, so an ID given by constructor or
    // setter wins over appId, entityName and actionName. appEntityId and appActionExecutionId are
    // overwritten only in this branch.
    if(appEntityActionId == null){
      Row appEntityActionRow = APFActionsUtil.getAppEntityActionRow(this.appId, this.entityName, this.actionName);
      appEntityActionId = (Long) appEntityActionRow.get("APP_ENTITY_ACTION_ID");
      appEntityId = (Long) appEntityActionRow.get("APP_ENTITY_ID");
      appActionExecutionId = (Long) appEntityActionRow.get("ACTION_EXECUTION_ID");
    }
    // Runs on every build. An entity action with no URL mapping leaves urlId as it was, which is
    // null unless setURLId was called.
    Row appEntityActionAPIRow = (Row) DBUtil.getRowFromTable("APFEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID", appEntityActionId);
    if (appEntityActionAPIRow != null) {
      this.urlId = (Long) appEntityActionAPIRow.get("URL_ID");
    }
    // Returns this so construction and build can be chained.
    return this;
  }

  /**
   * Method to set appId
   *
   * @param appId - Application ID
   */
  public void setAppId(Long appId) {
    this.appId = appId;
  }

  /**
   * Method to set appConfigId
   *
   * @param appConfigId - Application Config ID
   */
  public void setAppConfigId(Long appConfigId) {
    this.appConfigId = appConfigId;
  }

  /**
   * Method to set actionName
   *
   * @param actionName - Factory Action name for builder or parser or executor
   */
  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  /**
   * Method to set entityName
   *
   * @param entityName - Entity name for builder or parser or executor
   */
  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  /**
   * Method to set credentialId
   *
   * @param credentialId - Credentials ID
   */
  public void setCredentialId(Long credentialId) {
    this.credentialId = credentialId;
  }

  /**
   * Method to set baseCredential
   *
   * @param baseCredential - Credentials
   */
  public void setBaseCredential(BaseCredential baseCredential) {
    this.baseCredential = baseCredential;
  }

  /**
   * Method to set request ID
   *
   * @param requestId - A context Object to set to Action Input
   */
  public void setRequestId(Object requestId) {
    this.requestId = requestId;
  }

  /**
   * Method to set APF Entity Action ID
   *
   * @param appEntityActionId - Entity Action ID
   */
  public void setAppEntityActionId(Long appEntityActionId) {
    this.appEntityActionId = appEntityActionId;
  }

  /**
   * Method to set APF Entity ID
   *
   * @param appEntityId - Entity ID
   */
  public void setAppEntityId(Long appEntityId) {
    this.appEntityId = appEntityId;
  }

  /**
   * Method to set APF Action Execution ID
   *
   * @param appActionExecutionId - Action Execution ID
   */
  public void setAppActionExecutionId(Long appActionExecutionId) {
    this.appActionExecutionId = appActionExecutionId;
  }

  /**
   * Method to set URL Values
   *
   * @param urlValues - URL values
   */
  public void setURLValues(HashMap<Object, Object> urlValues) {
    this.urlValues = urlValues;
  }

  /**
   * Method to set Param Values
   *
   * @param paramValues - Param values ( ex : param name = value )
   *
   */
  public void setParamValues(HashMap<Object, Object> paramValues) {
    this.paramValues = paramValues;
  }

  /**
   * Method to set Header Values
   *
   * @param headerValues - Header values ( ex : header name = value, Accept = application/json)
   *
   */
  public void setHeaderValues(HashMap<Object, Object> headerValues) {
    this.headerValues = headerValues;
  }

  /**
   * Method to set Properties
   *
   * @param properties - Action properties
   */
  public void setProperties(HashMap<Object, Object> properties) {
    this.properties = properties;
  }

  /**
   * Method to set APF URL ID
   *
   * @param urlId - URL ID
   */
  public void setURLId(Long urlId) {
    this.urlId = urlId;
  }

  /**
   * Method to set APF Builder ID
   *
   * @param builderId - ID of the APF Builder
   */
  public void setBuilderId(Long builderId) {
    this.builderId = builderId;
  }

  /**
   * Method to set APF Executor ID
   *
   * @param executorId - ID of the APF Executor
   */
  public void setExecutorId(Long executorId) {
    this.executorId = executorId;
  }

  /**
   * Method to set APF Parser ID
   *
   * @param parserId - ID of the APF Parser
   */
  public void setParserId(Long parserId) {
    this.parserId = parserId;
  }

  /**
   * Method to set APF Action Retry flag
   *
   * @param isRetryEnabled - whether retry is enabled for the action
   */
  public void setActionRetry(boolean isRetryEnabled) {
    this.isRetryEnabled = isRetryEnabled;
  }
  
  /**
   * Method to set Executable Event Group ID
   *
   * @param executableEventGroupId - Event Group ID if any defined
   */
  public void setExecutableEventGroupId(Long executableEventGroupId) {
    this.executableEventGroupId = executableEventGroupId;
  }
  
  /**
   * Method to set Executable Action Group ID
   *
   * @param executableActionGroupId - Action Group ID if any defined
   */
  public void setExecutableActionGroupId(Long executableActionGroupId) {
	  this.executableActionGroupId = executableActionGroupId;
  }
  
  /**
   * Method to get APF ApfActionInput appId
   */
  public Long getAppId() {
    return this.appId;
  }

  /**
   * Method to get APF applicationConfig Id
   */
  public Long getAppConfigId() {
    return this.appConfigId;
  }

  /**
   * Method to get APF credential Id
   */
  public Long getCredentialId() {
    return this.credentialId;
  }

  /**
   * Method to get APF Base Credential
   */
  public BaseCredential getBaseCredential() {
    return this.baseCredential;
  }

  /**
   * Method to get APF request ID
   */
  public Object getRequestId() {
    return this.requestId;
  }

  /**
   * Method to get APF actionName
   */
  public String getActionName() {
    return this.actionName;
  }

  /**
   * Method to get APF entityName
   */
  public String getEntityName() {
    return this.entityName;
  }

  /**
   * Method to get APF entity Action Id
   */
  public Long getAppEntityActionId() {
    return this.appEntityActionId;
  }

  /**
   * Method to get APF entity Id
   */
  public Long getAppEntityId() {
    return this.appEntityId;
  }

  /**
   * Method to get APF action Execution Id
   */
  public Long getAppActionExecutionId() {
    return this.appActionExecutionId;
  }

  /**
   * Method to get APF action urlValues
   */
  public HashMap<Object, Object> getURLValues() {
    return this.urlValues;
  }

  /**
   * Method to get APF action param values
   */
  public HashMap<Object, Object> getParamValues() {
    return this.paramValues;
  }

  /**
   * Method to get APF action header values
   */
  public HashMap<Object, Object> getHeaderValues() {
    return this.headerValues;
  }

  /**
   * Method to get APF action properties
   */
  public HashMap<Object, Object> getProperties() {
    return this.properties;
  }

  /**
   * Method to get APF action url id
   */
  public Long getURLId() {
    return this.urlId;
  }

  /**
   * Method to get APF action builder Id
   */
  public Long getBuilderId() {
    return builderId;
  }

  /**
   * Method to get APF action executor Id
   */
  public Long getExecutorId() {
    return executorId;
  }

  /**
   * Method to get APF action parser Id
   */
  public Long getParserId() {
    return parserId;
  }
  
  /**
   * Method to get Executable Event Group Id, a valid event group Id or null
   */
  public Long getExecutableEventGroupId() {
	return this.executableEventGroupId;
  }
  
  /**
   * Method to get Executable Action Group Id, a valid action group Id or null
   */
  public Long getExecutableActionGroupId() {
	return this.executableActionGroupId;
  }
  
  /**
   * Method to get APF action retry flag, True or False
   */
  public boolean isRetryEnabled() {
    return isRetryEnabled;
  }

  /**
   * Clones the input; URL, header and param value maps are copied, properties are shared
   */
  @Override
  public APFActionInput clone() throws CloneNotSupportedException {
    // super.clone() copies fields shallowly, so baseCredential and requestId are the same objects
    // in both inputs.
    APFActionInput input = (APFActionInput) super.clone();
    HashMap<Object, Object> urlValues = input.getURLValues();
    // HashMap.clone is itself shallow: each copy gets its own entries, but keys and values are
    // still shared. A null map stays null.
    input.setURLValues((urlValues != null) ? (HashMap<Object, Object>) urlValues.clone() : null);
    HashMap<Object, Object> headerValues = input.getHeaderValues();
    input.setHeaderValues((headerValues != null) ? (HashMap<Object, Object>) headerValues.clone() : null);
    HashMap<Object, Object> paramValues = input.getParamValues();
    input.setParamValues((paramValues != null) ? (HashMap<Object, Object>) paramValues.clone() : null);
    return input;
  }
}
