package com.calvodex.itsf.common.settings.customparser.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This interface will handle all the customized operations for each account
 * when a custom rule is updated in the database.
 * <BR><BR>
 */
public interface CLPAdapter {

    /**
     * <BR><b>-----What is Restricted Fields-----</b><BR><BR>
     * When new parsed rule created its creating the fields. In this some fields should not accessible for log type. To restrict that fields use this method
     * Should return the field names which should not accessible in each account.
     *
     * @return list of field names which are not allowed to access
     */
    Collection<String> getRestrictedFieldNames();


    /**
     * <BR><b>-----What is Excluded Log Types-----</b><BR><BR>
     * Some log type files does not allow the custom rule creation such as CEF, SYSLOG. For all the accounts this fields will not allow
     * Implementation API should return such log type list
     *
     * @return list of log type names that are not accessible for custom parser in all the accounts. It must be a log type format name not the display name
     * @see com.calvodex.ads.fw.common.logtypefields.LogType#getFormatName()
     * @see com.calvodex.ads.fw.common.logtypefields.LogType#getDisplayName()
     */
    Collection<String> getCLPExcludedLogTypes();

    /**
     * On every rule creation, this server method has to be called to check whether the rule can be created
     * If custom implementation can't allow to create the rule, then respective exception code can be thrown. Otherwise, doNothing
     *
     * @param rulePattern The rule details in JSON format. The structure of the JSON
     *                    Key                    - 	    Value
     *                    CRITERIA               - 	    Array of string with criteria value ["%IS%", "FortiGate", "IP", "IP","SSL_CONN","IP","IP","N/A","N/A","9090","DENIED"]
     *                    FORMAT_ID              -        Format ID
     *                    CID                    - 	    Account ID
     *                    HOST_ID                - 	    Host ID
     *                    GROUP_ID               - 	    Group ID
     *                    FIELD_DETAILS          - 	    Array of Field Details
     *                    RULE_ID                - 	    Rule ID
     *                    RULE_NAME              - 	    Rule Name
     *                    DESCRIPTION            - 	    Rule Description
     *                    TEMPLATE               - 	    Rule template
     *                    IS_CUSTOM              - 	    Boolean value to indicate whether the rule is a custom one
     *                    For Custom Rule Details
     *                    FIELDS                 -       Array of the following details of each field
     *                              KEY                       VALUE
     *                              field_name                The field_name which will be created
     *                              start_pos                 Starting Position
     *                              end_pos                   Ending Position
     *                              pattern                   Pattern
     *                              is_pattern                Boolean value to indicate whether its a pattern
     * @throws Exception if the implementation throws an exception, then the rule creation will be discarded.
     */
    void canUpdateRule(JSONObject rulePattern) throws Exception;

    /**
     * When any rules are added, deleted, updated,disabled and enabled, this method will be called
     *
     * @param actionType   Enum values for add, delete, update and toggle
     * @param formatIdList The format ids of affected rule
     * @see ClpUtils.ActionType
     */
    void onRuleUpdate(ClpUtils.ActionType actionType, List<String> formatIdList);

    /**
     * CLP Engine will create the field if it doesn't exist
     * When ever new fields has been created, this method will be called
     * Since new fields will be created in CLP Engine, During the call of this method, the field will not be available in DB and SearchIndex.
     * If the implementation needs, it can insert records in Field tables
     *
     * @param createFieldColl list of fields that has been created
     * @throws Exception If the implementation throws <b>ANY Exception</b>, then all the fields will not be created. The thrown exception will be thrown from
     *                   the {@link ClpHandler#addRule(JSONObject)} method to {@link CustomLogParsingServletAPI#saveRule(HttpServletRequest, HttpServletResponse)}
     *                   if it is of type {@link BaseStatusCode}
     */
    void onFieldAdd(Collection<Field> createFieldColl) throws Exception;

    /**
     * When any fields has been deleted, this method will be called
     * It will be called only when <B>ALL</B> the rules referring to any of field in the <code>deleteFieldColl</code> has been deleted
     * It will be called in the following cases
     * <BR>1. When rule is toggled to disabled state
     * <BR>2. When rule is deleted
     * <BR>3. When Format is deleted --> all rules in that format will be deleted hence <B>ALL</B> the fields referring that format will be deleted
     *
     * @param deleteFieldColl list of fields which are deleted
     * @throws Exception If the implementation throws <b>ANY Exception</b>, then all the fields will not be deleted. The thrown exception will be thrown from
     *                   {@link ClpHandler#deleteRules(JSONObject)} to {@link CustomLogParsingServletAPI#deleteRule(HttpServletRequest, HttpServletResponse)}
     *                   if it is of type {@link BaseStatusCode}.
     *                   <BR><BR>This method will always be called, hence, the error handling for field deletion should be done by the implementation
     */
    void onFieldDelete(Collection<Field> deleteFieldColl) throws Exception;

    /**
     * When ever custom pattern updated in the Rule, the implementation will be notified through this method.
     *
     * @param formatId format id of the log type
     */
    void onFormatUpdate(String formatId) throws Exception;

    /**
     * Returns inputs / initial configurations to the client
     *
     * @param timeZone Time zone of the client
     * @param jsonObject   JSON object have details of the user like LOGTYPE, HOSTID, GROUPID, etc for getting initial data
     * @return initial configuration values in JSON format
     * @throws Exception if the initial data can't be collected
     */
    JSONObject getClientInitialData(TimeZone timeZone, JSONObject jsonObject) throws Exception;

    /**
     * <code>LogsToValidate</code> is a JSONArray of JSONObjects with some attributes.<br>
     * Attributes:<br>
     * <code>LOG</code> - log string of the selected format to validate the pattern
     * <code>ID</code> - unique identifier of the selected format
     *
     * @param jsonObject JSON for pattern validation
     * @return  Logs to validate field pattern
     * @throws Exception It may throw some exception while getting the logs
     */
    JSONArray getLogsToValidatePattern(JSONObject jsonObject, ClientRequestHandler clientRequestHandler) throws Exception;

    /**
     * Tells whether the current account is a NIC account.
     *
     * @return <code>false</code> unless overridden by the implementation
     */
    default boolean isNicAccount(){
        // Returns false unless an implementation overrides it, so implementations with no NIC
        // distinction need no override.
        return false;
    }

    /**
     * To follow ADS case convention for field names, this method is used.<br>
     * eg:<br>
     * <code>EVENT_TYPE</code>, <code>eventType</code>
     *
     * @param columnName field name in column case
     * @return field name in ADS case convention
     */
    String toAdsFieldCaseConvention(String columnName);

    /**
     * Converts a field name from ADS case convention to the parser's case convention.
     * eg:<br>
     * <code>EVENT_TYPE</code>, <code>eventType</code>
     *
     * @param adsFieldName field name in ads case
     * @return field name in parser case convention
     */
    String toParserFieldCaseConvention(String adsFieldName);
}
