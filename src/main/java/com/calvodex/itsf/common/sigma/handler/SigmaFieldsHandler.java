/*
 * Maps the field names used in a sigma rule's detection section to ADS field names stored in the
 * database, and works out which log types hold every mapped field. getSigmaFieldsToAdsFields
 * gathers the names through getFieldsInSigmaRule and iterateJsonObject, then hands them to
 * getSigmaFieldMapping. That method runs one joined query over the sigma field, mapping, condition
 * and ADS field tables. For each name, checkCondition scores every candidate mapping row against
 * values that getConditionValueFromSigmaJson resolves from the rule, and the highest scoring row
 * supplies the ADS field. getLogTypesForField then narrows a running list of log types shared by
 * all mapped fields.
 */
package com.calvodex.itsf.common.sigma.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the Sigma Fields Handler mapping with ADS Fields
 */
public class SigmaFieldsHandler {
	 private static final Logger LOGGER = Logger.getLogger(SigmaFieldsHandler.class.getName());
	 
	/**
	 * Maps each sigma field to its best matching ADS field and collects the log types common to all mapped fields.
	 */
	public static JSONObject getSigmaFieldMapping(JSONObject sigmaJson, HashSet<String> fieldsInSigmaRule){
		JSONObject sigmaToAdsFieldMap = new JSONObject();
		// Starts empty, and an empty list is read below as "no mapped field seen yet".
		ArrayList<String> interSectingLogTypes = new ArrayList<String>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSSigmaFields"));
		selectQuery.addSelectColumn(Column.getColumn("ITSSigmaFields", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ITSSigmaFieldsVsADSLogTypeFields", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ITSSigmaFieldConditions", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		selectQuery.addJoin(new Join(Table.getTable("ITSSigmaFields"), Table.getTable("ITSSigmaFieldsVsADSLogTypeFields"), new String[]{"SIGMA_FIELD_ID"},new String[]{"SIGMA_FIELD_ID"},2));
		selectQuery.addJoin(new Join(Table.getTable("ITSSigmaFieldsVsADSLogTypeFields"), Table.getTable("ADSLogTypeVsFields"), new String[]{"MAP_ID"},new String[]{"MAP_ID"},1));
		selectQuery.addJoin(new Join(Table.getTable("ADSLogTypeVsFields"), Table.getTable("ADSFields"), new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},1));
		selectQuery.addJoin(new Join(Table.getTable("ITSSigmaFieldsVsADSLogTypeFields"), Table.getTable("ITSSigmaFieldConditions"), new String[]{"SIGMA_UNIQUE_ID"},new String[]{"SIGMA_UNIQUE_ID"},1));
		// The criteria is built from every name in the set at once, so this single query serves
		// every iteration of the loop below.
		selectQuery.setCriteria(new Criteria(Column.getColumn("ITSSigmaFields", "SIGMA_FIELD_NAME"), fieldsInSigmaRule.toArray(new String[0]), 8));
		DataObject dataObject = null;
		try{
			// Fetched once and reused by getLogTypesForField for each mapped field, instead of
			// querying per field.
			DataObject adsFieldsVsLogTypeDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, false);
			dataObject= DBHandler.getPersistenceObject().get(selectQuery);
			if(dataObject != null){
				for(String sigmaFieldName : fieldsInSigmaRule){
					JSONObject fieldMapDetails = new JSONObject();
					String adsFieldName = null;
					// Keyed by score, so two candidate rows with the same score share one entry
					// and the one put last replaces the other.
					Map<Integer, Row> rowsWithConditionPriority = new HashMap<>();
					Iterator<Row> sigmaFieldRows = dataObject.getRows("ITSSigmaFields", new Criteria(Column.getColumn("ITSSigmaFields", "SIGMA_FIELD_NAME"), sigmaFieldName, 0));
					while(sigmaFieldRows.hasNext()){
						Row sigmaFieldRow= sigmaFieldRows.next();
						Row mapRow= dataObject.getRow("ITSSigmaFieldsVsADSLogTypeFields", sigmaFieldRow);
						// A result of -1 means some condition of the row did not match the rule; a
						// row with no conditions scores 0 and still qualifies.
						Integer conditionCount=checkCondition(dataObject, mapRow,sigmaJson);
						if(conditionCount!=-1){
							rowsWithConditionPriority.put(conditionCount, mapRow);
						}
					}
					if(!rowsWithConditionPriority.isEmpty()) {
						// Example: candidate scores 0, 1 and 4 select the row that scored 4.
						Integer maxKey = Collections.max(rowsWithConditionPriority.keySet());
						Row bestMatchRow = rowsWithConditionPriority.get(maxKey);
						Row ADSLogTypeVsFieldsRow = dataObject.getRow("ADSLogTypeVsFields", bestMatchRow);
						Row adsFieldRow = dataObject.getRow("ADSFields", ADSLogTypeVsFieldsRow);
						adsFieldName=adsFieldRow.get("NAME").toString();
					}
					// A message field that no qualifying mapping row covers still maps to an ADS
					// field called message.
					if(sigmaFieldName.equalsIgnoreCase("message") && adsFieldName == null){
						adsFieldName="message";
					}
					// With org.json, putting a null value removes the key, so an unmapped field
					// ends up with an empty details object.
					fieldMapDetails.put("adsField", adsFieldName);
					if(adsFieldName != null){
						ArrayList<String> logtypesForField = getLogTypesForField(adsFieldsVsLogTypeDO, adsFieldName);
						// The first mapped field seeds the list with its own log types; later
						// fields narrow it, e.g. [a, b] then [b, c] leaves [b].
						interSectingLogTypes=interSectingLogTypes.isEmpty()?logtypesForField:interSectingLogTypes; // to avoid always remaining empty
						interSectingLogTypes.retainAll(logtypesForField);
					}
					sigmaToAdsFieldMap.put(sigmaFieldName, fieldMapDetails);
				}
			}

		}
		catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		// Any exception during lookup is only logged, so the caller gets whatever fields and log
		// types were collected before it.
		return new JSONObject().put("SIGMA_FIELDS_TO_ADS_FIELDS", sigmaToAdsFieldMap).put("INTERSECTING_LOGTYPES", JSONUtil.stringListToJsonArray(interSectingLogTypes));
	}

	/**
	 * Collects the fields used in the detection section of the sigma rule and maps them to ADS fields.
	 */
	public static JSONObject getSigmaFieldsToAdsFields(JSONObject sigmaJson){
		JSONObject detectionJson = sigmaJson.optJSONObject("detection");
		HashSet<String> fieldsInSigmaRule = new HashSet<String>();
		getFieldsInSigmaRule(detectionJson, fieldsInSigmaRule);
		JSONObject resultJson = getSigmaFieldMapping(sigmaJson,fieldsInSigmaRule);
		return new JSONObject().put("SIGMA_FIELDS_TO_ADS_FIELDS", resultJson.optJSONObject("SIGMA_FIELDS_TO_ADS_FIELDS")).put("INTERSECTING_LOGTYPES", resultJson.optJSONArray("INTERSECTING_LOGTYPES"));
	}
	/**
	 * Adds the field names of every detection identifier, except condition and timeframe, to the given set.
	 */
	private static void getFieldsInSigmaRule(JSONObject detectionJson, HashSet<String> fieldsInSigmaRule) {
		Iterator<String> detectionInYamlJsonIterator = detectionJson.keys();
		while(detectionInYamlJsonIterator.hasNext()) {
			String identifierNameInDetection = detectionInYamlJsonIterator.next();
			// These two detection keys hold the condition expression and time window rather than
			// field maps, so they add no fields.
			if(identifierNameInDetection.equalsIgnoreCase("condition") || identifierNameInDetection.equalsIgnoreCase("timeframe")) {
				continue;
			}
			Object identifierInDetectionObject = detectionJson.opt(identifierNameInDetection);
			//ArrayIdentifier
			if(identifierInDetectionObject instanceof JSONArray) {
				JSONArray valuesOfIdentifierInDetection = detectionJson.optJSONArray(identifierNameInDetection);
				// An array whose first element is not an object is read as a list of plain
				// keywords, which are matched against message.
				if (valuesOfIdentifierInDetection.optJSONObject(0)==null) {
					fieldsInSigmaRule.add("message");
					continue;
				}
				for(int i =0;i<valuesOfIdentifierInDetection.length();i++) {
					JSONObject currentValueOfIdentifierInDetection = valuesOfIdentifierInDetection.optJSONObject(i);
					iterateJsonObject(currentValueOfIdentifierInDetection, fieldsInSigmaRule);
				}
			}
			//ObjectIdentifier
			else {
				// Any non-array identifier is parsed as an object whose keys are field names with
				// optional modifiers.
				JSONObject identifierInDetectionJson =new JSONObject(identifierInDetectionObject.toString());
				iterateJsonObject(identifierInDetectionJson,fieldsInSigmaRule);
			}
		}
	}
	/**
	 * Adds the field part of each key (before any modifier) to the given set; "|all" keys without a field count as message.
	 */
	private static void iterateJsonObject(JSONObject identifierInDetectionJson,HashSet<String> fieldsInSigmaRule) {
		Iterator<String> keysInIdentifierIterator = identifierInDetectionJson.keys();
		while(keysInIdentifierIterator.hasNext()) {
			String currentKeyInIdentifier = keysInIdentifierIterator.next();
			// Example: "CommandLine|contains|all" splits into CommandLine, contains and all, and
			// only CommandLine is kept; "|all" splits into an empty part and all, which counts as
			// message.
			List<String> keySplitAsArray = Arrays.asList(currentKeyInIdentifier.split("\\|"));
			if (keySplitAsArray.contains("all") && keySplitAsArray.contains("")) {
				fieldsInSigmaRule.add("message");
				continue;
			}
			fieldsInSigmaRule.add(keySplitAsArray.get(0));
		}
	}
	/**
	 * Scores the conditions of a mapping row against the sigma rule: -1 if any condition fails,
	 * otherwise 3 for each id condition and 1 for each other condition.
	 *
	 * @param dataObject
	 * @param row
	 * @param sigmaJson
	 * @return
	 */
	private static Integer checkCondition(DataObject dataObject,Row row, JSONObject sigmaJson){
		Integer conditionCount=0;
		try {
			// Only the condition rows linked to this mapping row are checked.
			Iterator conditionsIterator=dataObject.getRows("ITSSigmaFieldConditions", row);
			while(conditionsIterator.hasNext()){
				Row conditionRow=(Row) conditionsIterator.next();
				String key=(String) conditionRow.get("CONDITION_KEY");
				String value=(String) conditionRow.get("CONDITION_VALUE");
				// The stored value lists the accepted values separated by commas; for
				// "windows,linux" a rule value of linux passes, and the match is exact and case
				// sensitive.
				String[] valueArray=value.split(",");
				List<String> conditionList =Arrays.asList(valueArray);
				String conditionValueFromSigmaJson=getConditionValueFromSigmaJson(sigmaJson, key);
					if(!conditionList.contains(conditionValueFromSigmaJson)){
						conditionCount=-1;
						return conditionCount;
					}
				// Any key containing "id" weighs 3 and any other key 1, so one id condition plus
				// one other condition scores 4 and beats three plain conditions.
				if(key.contains("id")) {
					conditionCount+=3;
				}
				else {
					conditionCount+=1;
				}
				
			}
		}
		catch (DataAccessException e) {
			// On a data access failure the score accumulated up to that point is returned.
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		return conditionCount;
	}
	
	/**
	 * Resolves a dot separated key path in the sigma rule and returns its value as a string.
	 */
	private static String getConditionValueFromSigmaJson(JSONObject sigmaJson,String condition){
		// Example: "logsource.product" reads sigmaJson.logsource.product; a missing key makes get
		// throw, and the exception reaches the catch in getSigmaFieldMapping.
		String[] keys=condition.split("\\.");
		Object sigmaRule = sigmaJson;
		for (String key : keys) {
			sigmaRule=((JSONObject) sigmaRule).get(key);
		}
		return sigmaRule.toString();
	}
	
	
	// Returns the lower-cased server values of all log types that contain the given ADS field.
	private static ArrayList<String> getLogTypesForField(DataObject adsFieldsVsLogTypeDO, String adsFieldName) throws Exception{
		// The field row is found by its ADS name, and its linked log type rows are then walked
		// through the mapping table.
		Row adsFieldRow = adsFieldsVsLogTypeDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), adsFieldName, 0));
		ArrayList<String> logTypes = new ArrayList<>();
		Iterator<Row> adsLogTypeVsFieldsIterator = adsFieldsVsLogTypeDO.getRows("ADSLogTypeVsFields", adsFieldRow);
		while(adsLogTypeVsFieldsIterator.hasNext()){
			Row adsLogTypeVsFieldRow = adsLogTypeVsFieldsIterator.next();
			Row adsLogTypeRow = adsFieldsVsLogTypeDO.getRow("ADSLogTypes", adsLogTypeVsFieldRow);
			// Lower-casing keeps the retainAll intersection in getSigmaFieldMapping independent of
			// how the stored server values are capitalised.
			logTypes.add(adsLogTypeRow.get("SERVER_VALUE").toString().toLowerCase());
		}
		return logTypes;
	}
}
