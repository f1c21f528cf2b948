/*
 * Helpers shared by action parsers. They read the HTTP result held in an executor bean's action
 * response and decide success from the action's row in APFActionParserValues. They write a result
 * envelope to a data-storage bucket, falling back to the cache when storing fails, and decide
 * retries from the exception or error conditions mapped to the action. Both retry checks load
 * their rows through getActionRetryConditionRows and test payloads with transformAndMatch. Paths
 * in every stored pattern or structure are separated by ";;".
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APFActionParserUtil {

    private static final Logger LOGGER = Logger.getLogger(APFActionParserUtil.class.getName());
    private static String exceptionClass;

    /**
     * Keys of the JSON envelope that storeResultInDS writes; RESULT also wraps REST content that
     * is neither a JSON object nor a JSON array.
     */
    public static final String REQUEST_ID = "REQUEST_ID"; // NOD Suppress
    public static final String IS_SUCCESS = "IS_SUCCESS"; // NOD Suppress
    public static final String CODE = "CODE"; // NOD Suppress
    public static final String RESULT = "RESULT"; // NOD Suppress
    public static final String DELTA_TOKEN = "DELTA_TOKEN"; // NOD Suppress
    public static final String EXCEPTION_TITLE = "EXCEPTION_TITLE"; // NOD Suppress
    public static final String EXCEPTION_TRACE = "EXCEPTION_TRACE"; // NOD Suppress
    public static final String EXCEPTION = "EXCEPTION"; // NOD Suppress
    public static final String CUSTOM_MSG = "CUSTOM_MSG"; // NOD Suppress

    /**
     * Tries a JSON object first, then a JSON array, and falls back to a JSONObject holding the raw
     * text under RESULT, so a body of OK comes back as {"RESULT":"OK"}; null or empty content
     * returns null.
     */
    public static Object getRESTAPIResponse(APFActionExecutorBean actionExecutorBean){
        String dataContent = ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getContent();
        if (StringUtil.isNullOrEmpty(dataContent)) {
            return null;
        }
        try {
            return new JSONObject(dataContent);
        }
        catch (JSONException je) {
            try {
                return new JSONArray(dataContent);
            }
            catch (Exception e) {
                JSONObject result = new JSONObject();
                result.put(RESULT, dataContent);
                return result;
            }
        }
    }

    public static Object getRESTAPIResponseHeaders(APFActionExecutorBean actionExecutorBean){
        return ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getHeaders();
    }

    public static Integer getResultCode(APFActionExecutorBean actionExecutorBean){
        return ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus();
    }

    /**
     * Decides success from the action's APFActionParserValues row according to its RESULT_TYPE; a
     * type other than 1000 or 2000, or a branch whose check flag is off, yields false.
     */
    public static boolean getResultStatus(APFActionExecutorBean actionExecutorBean) throws DataAccessException {
        // from APFActionParserValues get the row
        Row parserValuesRow = (Row) DBUtil.getRowFromTable("APFActionParserValues", "APP_ENTITY_ACTION_ID", actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId());
        if(((Long) parserValuesRow.get("RESULT_TYPE")) == 1000){
            String pattern = (String) parserValuesRow.get("PATTERN_TO_CHECK_IS_FAILURE");
            if(pattern != null) {
                // Each path is a failure marker: the first one that resolves to anything other
                // than Boolean.FALSE, JSON null or NOT_FOUND makes the result a failure, so a path
                // resolving to true or to a string fails the action.
                String[] paths = pattern.split(";;");
                // The body is parsed once and shared by all the paths.
                Object data = getRESTAPIResponse(actionExecutorBean);
                for(String path : paths) {
                    Object value = JSONTransformerUtil.transform(path,data);
                    if(!value.equals(Boolean.FALSE) && !value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)){
                        return false;
                    }
                }
            }
            // check whether the success status is to be checked
            if((Boolean) parserValuesRow.get("CHECK_IS_SUCCESS")){
                // HTTP result
                return ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).isSuccess();
            }
        }
        else if(((Long) parserValuesRow.get("RESULT_TYPE")) == 2000){
            if((Boolean) parserValuesRow.get("CHECK_IS_NULL")){
                // Under this type only the presence of a response is checked, so the response need
                // not be an HttpResult.
                return actionExecutorBean.getActionResponse() != null;
            }
        }
        return false;
    }

    /**
     * Builds an envelope of REQUEST_ID, IS_SUCCESS, CODE and DELTA_TOKEN, plus the data under
     * RESULT, or under EXCEPTION when the data is a JSONObject carrying EXCEPTION_TRACE, and
     * writes it to the action group's bucket.
     */
    public static void storeResultInDS(Object requestId, boolean isSuccess, Object data, String deltaToken, Integer code, String executableActionGrpId) throws Exception {

        String resultKey = RESULT;
        boolean isException = data instanceof JSONObject && ((JSONObject) data).has(EXCEPTION_TRACE);
        JSONObject responseStructure = new JSONObject();
		if (isException) {
			resultKey = EXCEPTION;
			// EXCEPTION_TRACE must hold an Exception for this cast; an APFAuthException also adds
			// its error message as CUSTOM_MSG.
			Exception exception = (Exception) ((JSONObject) data).get("EXCEPTION_TRACE");
			if(exception instanceof APFAuthException) {
				responseStructure.put(CUSTOM_MSG,((APFAuthException) exception).getErrorMessage());
			}
		}
		responseStructure.put(REQUEST_ID, requestId);
		responseStructure.put(IS_SUCCESS, isSuccess);
		responseStructure.put(CODE,code);
		responseStructure.put(resultKey, data);
		responseStructure.put(DELTA_TOKEN, deltaToken);
		try {
			// Each action group id has one bucket, which is created on first use.
			String bucketName =  "apf-ds-" + executableActionGrpId;
			if (!APFDataStorageUtil.isBucketExists(bucketName)) {
				APFDataStorageUtil.createBucket(bucketName);
			}
			// A random UUID suffix gives every stored result its own key, so repeated calls for
			// one group add entries rather than overwrite.
			String key = executableActionGrpId + "-" + UUID.randomUUID();
			LOGGER.log(Level.FINE, "Going to store data in the key [" + key + "] in bucket [" + bucketName + "]");
			OutputStream outputStream = APFDataStorageUtil.addDataInBucket(bucketName, key);
			// The JSON text is Java-serialized as a String, so a reader must deserialize it before
			// parsing the JSON.
			outputStream.write(SerializationUtils.serialize(responseStructure.toString()));
			outputStream.close();
			LOGGER.log(Level.FINE, "Stored data in the key [" + key + "] in bucket [" + bucketName + "]");

		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while storing response in data storage :: " + e.getMessage(), e);
			// When the data already described an exception, the original envelope is kept.
			// Otherwise it is replaced by a failure envelope that carries the storage exception
			// and has IS_SUCCESS set to false.
			if (!isException) {
				JSONObject exceptionData = new JSONObject();
				exceptionData.put(EXCEPTION_TITLE, e.getMessage());
				exceptionData.put(EXCEPTION_TRACE, e);
				responseStructure = new JSONObject();
				responseStructure.put(REQUEST_ID, requestId);
				responseStructure.put(IS_SUCCESS, false);
				responseStructure.put(CODE,code);
				responseStructure.put("EXCEPTION", exceptionData);
				responseStructure.put(DELTA_TOKEN, deltaToken);
			}
            // The fallback goes to the cache keyed only by the action group id, not by a
            // per-result key.
            CacheHandler.put(executableActionGrpId, responseStructure.toString(), null, true, false, true);
        }
    }

    /**
     * Returns the retry condition rows mapped to an action
     * @param appEntityActionId id of the entity action
     * @param isException true for exception retry conditions, false for error retry conditions
     * @return iterator of the retry condition rows, or null if none are mapped
     * @throws Exception
     */
    public static Iterator<Row> getActionRetryConditionRows(Long appEntityActionId,boolean isException) throws Exception{
        // Exception conditions and error conditions are kept in separate tables, and each is
        // joined to APFEntityActionRetryMapping on its own condition id column.
        String conditionTableName = isException ? "APFExceptionRetryConditions" : "APFErrorRetryConditions";
        String conditionColumnName = isException ? "EXCEPTION_CONDITION_ID" : "ERROR_CONDITION_ID";
        // join type 1, comparator 0 (equal)
        SelectQuery retryConditionQuery = DBUtil.getJoinQuery("APFEntityActionRetryMapping", conditionTableName, conditionColumnName, conditionColumnName, 1, new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), appEntityActionId, 0));
        // Selects every column of the condition table so that callers can read EXCEPTION_TYPE and
        // EXCEPTION_STRUCTURE, or ERROR_CODE and ERROR_STRUCTURE, from the rows.
        retryConditionQuery.addSelectColumn(Column.getColumn(conditionTableName, "*"));
        DataObject dobyject = CommonUtil.getPersistence().get(retryConditionQuery);
        // Returns null rather than an empty iterator when no condition is mapped, which is why
        // both callers test for null before iterating.
        return dobyject.containsTable(conditionTableName) ? dobyject.getRows(conditionTableName) : null;
    }
    /**
     * Transform the {@code structure} from JSON and match with the
     * {@code data}.
     *
     * @param structure retry condition structure, paths separated by ";;"
     * @param data      JSONObject to which, structure is to be applied
     * @return boolean which denotes if retry structure matches given data
     */
    public static boolean transformAndMatch(final String structure, final Object data) {
        boolean retryConditionMatched = false;
        // Unlike the failure check in getResultStatus, a path that resolves to Boolean.FALSE
        // counts as a match here; only JSON null and NOT_FOUND do not, and the first matching path
        // ends the loop.
        final String[] paths = structure.split(";;");
        for (final String path : paths) {
            final Object value = JSONTransformerUtil.transform(path, data);
            if (!value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)) {
                retryConditionMatched = true;
                break;
            }
        }
        return retryConditionMatched;
    }
    /**
     * check the exception thrown matched any of the exception retry condition will return true otherwise false
     * @param actionExecutorBean executor bean of the action
     * @param exception thrown exception
     * @return true if the action should be retried
     * @throws Exception
     */
    public static boolean isExceptionRetryNeeded (final APFActionExecutorBean actionExecutorBean, Exception exception) throws Exception{
        LOGGER.log(Level.INFO, "Going to check whether this action should be retried or not");
        boolean isRetryNeeded=false;
        // Rows are scanned in the order returned and the loop stops at the first row that asks for
        // a retry; a row that matches the class but not the message leaves the flag false, and
        // scanning goes on.
        Iterator<Row> retryConditionRows = getActionRetryConditionRows(actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId(),true);
        int count = 0;
        while (retryConditionRows != null && retryConditionRows.hasNext()){
            count++;
            final Row retryConditionRow = retryConditionRows.next();
            // Derives the simple class name from Class.toString: "class
            // java.net.SocketTimeoutException" loses the "class" prefix and everything up to the
            // last dot, leaving "SocketTimeoutException", which is compared case-sensitively with
            // EXCEPTION_TYPE.
            String exceptionClass= exception.getClass().toString();
            exceptionClass=exceptionClass.replace("class","").trim();
            exceptionClass=exceptionClass.substring(exceptionClass.lastIndexOf('.') + 1);
            String exceptionConditionName= (String) retryConditionRow.get("EXCEPTION_TYPE");
            if(exceptionConditionName!=null && exceptionClass.equals(exceptionConditionName)) {
                final String structure = (String) retryConditionRow.get("EXCEPTION_STRUCTURE");
                if(structure!=null){
                    final JSONObject exceptionMessage=new JSONObject();
                    // The message is wrapped under the key "exception" so that structure paths
                    // address it from that root; with org.json, a null message leaves the key
                    // absent.
                    exceptionMessage.put("exception",exception.getMessage());
                    isRetryNeeded = transformAndMatch(structure, exceptionMessage);
                }
                else{
                    // if exception structure is null then regardless exception message matched. Just exception class type  will match
                    isRetryNeeded=true;
                }
            }
            else {
                LOGGER.log(Level.INFO,"exception class is not matched with thrown exception");
            }
            if(isRetryNeeded) {
                break;
            }
        }
        // count only feeds this log, and zero means no condition rows were mapped to the action.
        if (count == 0) {
            LOGGER.log(Level.INFO, "retry condition is not found for this exception case");
        }
        return isRetryNeeded;
    }

    /**
     * check whether the any error retry condition matched for the given action input. based on result error code and
     * also result JSONObject
     * @param actionExecutorBean executor bean of the action
     * @return true if the action should be retried
     * @throws Exception
     */
    public static boolean isErrorRetryNeeded (final APFActionExecutorBean actionExecutorBean) throws Exception {
        LOGGER.log(Level.INFO, "Going to check whether the action should be retried or not");
        boolean isRetryNeeded=false;
        // Same scan as the exception check, but rows are matched on ERROR_CODE against the HTTP
        // status, so the action response must be an HttpResult.
        Iterator<Row> retryConditionRows = getActionRetryConditionRows(actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId(),false);
        int count = 0;
        while (retryConditionRows != null && retryConditionRows.hasNext()) {
            count++;
            final Row retryConditionRow = retryConditionRows.next();
            int status=((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus();
            final Integer errorCode = (Integer) retryConditionRow.get("ERROR_CODE");
            // errorCode is unboxed for the int comparison only after the null check; a row with
            // ERROR_CODE 503 and no ERROR_STRUCTURE asks for a retry on any 503 response.
            if ( errorCode != null && errorCode == status ){
                if(retryConditionRow.get("ERROR_STRUCTURE")!=null) {
                    final String structure =(retryConditionRow.get("ERROR_STRUCTURE")).toString();
                    // The body is parsed again for each row whose code matches.
                    final Object data = getRESTAPIResponse(actionExecutorBean);
                    isRetryNeeded = transformAndMatch(structure, data);
                }
                else{
                    isRetryNeeded =true;
                }
            }
            else {
                LOGGER.log(Level.INFO,"error code is not found or error code is not matched with status");
            }
            if(isRetryNeeded) {
                break;
            }
        }
        if (count == 0) {
            LOGGER.log(Level.INFO,"Retry condition is not found");
        }
        return isRetryNeeded;
    }

}
