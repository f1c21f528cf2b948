package com.calvodex.itsf.common.sigma.criteria;

import com.calvodex.itsf.common.sigma.antlr.data.Condition;
import com.calvodex.itsf.common.sigma.antlr.data.Identifier;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaLexer;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaParser;
import com.calvodex.itsf.common.sigma.antlr.visitor.AntlrtoCondition;
import com.calvodex.itsf.common.sigma.constants.SigmaConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts a Sigma rule into alert criteria JSON. Each detection identifier becomes a criteria
 * struct, and the condition is then parsed and evaluated over them.
 */
public class SigmaToJsonCriteriaBuilder {
  private static final HashMap<String, HashMap<String, String>> SIGMA_TO_ELA_FIELD_MAP = new HashMap<>();
  private static final Logger LOGGER = Logger.getLogger(SigmaToJsonCriteriaBuilder.class.getName());
  /**
   * Offsets for the base64offset variants with 0, 1 or 2 leading spaces. For "abc" with one space,
   * " abc" encodes to "IGFiYw==", and substring(2, 8-3) gives "Fiy".
   */
  private static final int[] START_OFFSETS = {0,2,3};
  /**
   * A non-negative entry keeps the whole encoded string, padding included. Negative entries cut
   * that many characters from the end.
   */
  private static final int[] END_OFFSETS = {Integer.MAX_VALUE,-3,-2};
  private static final Pattern SPECIAL_CHECK = Pattern.compile("[*?]");

  /**
   * Any exception, including a field missing from sigmaToADSFieldMap or a rejected base64offset
   * value, is logged and yields null.
   */
  public static JSONObject buildCriteria(JSONObject yamlJson, JSONObject sigmaToADSFieldMap) {
    try {
      JSONObject logSource = yamlJson.getJSONObject(SigmaConstants.LOG_SOURCE);
      String product = logSource.optString(SigmaConstants.PRODUCT);
      // Detection is rebuilt from its string form into a new object, so the removals below do not
      // change yamlJson.
      JSONObject detectionInYamlJson = new JSONObject(yamlJson.getString(SigmaConstants.DETECTION));
      JSONObject alertCriteriaOfIdentifiersMap = new JSONObject();
      // If condition is absent, remove yields null and nothing is stored, so antlrCriteria fails
      // on get and this method returns null.
      alertCriteriaOfIdentifiersMap.put(SigmaConstants.CONDITION, detectionInYamlJson.remove(SigmaConstants.CONDITION));
      alertCriteriaOfIdentifiersMap.put(SigmaConstants.TIMEFRAME, detectionInYamlJson.remove(SigmaConstants.TIMEFRAME));
      Iterator<String> detectionInYamlJsonIterator = detectionInYamlJson.keys();
      while (detectionInYamlJsonIterator.hasNext()) {
        String identifierNameInDetection = detectionInYamlJsonIterator.next();
        Object identifierInDetectionObject = detectionInYamlJson.opt(identifierNameInDetection);
        /*
         * constraints considered here
         * case #1
         * identifier:
         * - message
         * - message
         * 
         * case #2
         * identifier:
         * - message|startswith: C:\Users\
         * - message|endswith: \corprintpreview.exe 
         *
         * case #3
         * identifier:
         *   message|startswith: C:\Users\
         *   message|contains: \final\radio.ex3
         */
        if(identifierInDetectionObject instanceof JSONArray) {
            JSONArray valuesOfIdentifierInDetection = detectionInYamlJson.optJSONArray(identifierNameInDetection);
            // case 1 and case 2
            JSONArray alertCriteriaOfIdentifierJsonArray = new JSONArray(); 
            // Only element 0 is checked. A plain value list (case 1) is matched with
            // message|contains, and its values are joined into one comma-separated value with OR
            // logic.
            if(valuesOfIdentifierInDetection.optJSONObject(0) == null) {
            	 JSONObject subAlertCriteriaJsonObject = buildAlertCriteria(Arrays.asList(SigmaConstants.MESSAGE,SigmaConstants.CONTAINS),valuesOfIdentifierInDetection,true, product, sigmaToADSFieldMap);
            	 alertCriteriaOfIdentifiersMap.put(identifierNameInDetection, subAlertCriteriaJsonObject);
            }else {
            // Every element's keys are appended to the same array. The map entry is replaced on
            // each pass, so after the loop it holds all of them combined with OR (isOR true).
            for(int i=0;i<valuesOfIdentifierInDetection.length();i++) {
              // to handle case #2
              JSONObject currentValueOfIdentifierInDetection = valuesOfIdentifierInDetection.optJSONObject(i);
              currentValueOfIdentifierInDetection.keys();
              iterateJsonObject(currentValueOfIdentifierInDetection, alertCriteriaOfIdentifierJsonArray,false, product, sigmaToADSFieldMap);
              alertCriteriaOfIdentifiersMap.put(identifierNameInDetection, buildAlertCriteria(null, alertCriteriaOfIdentifierJsonArray, true, product, sigmaToADSFieldMap));
            }
            }
            
          } else {
          // case 3
          JSONObject identifierInDetectionJson = new JSONObject(identifierInDetectionObject.toString());
          JSONArray alertCriteriaOfIdentifierJsonArray = new JSONArray();
          // converts every key in identifierInDetectionJson to corresponding
          // alert criteria json struct and returns output as array of alert
          // criteria json structs
          iterateJsonObject(identifierInDetectionJson, alertCriteriaOfIdentifierJsonArray, false, product, sigmaToADSFieldMap);
          /*
           * convert all the alert criterias in alertCriteriaOfIdentifierJsonArray
           * into one logic condition JSON struct combined with AND
           */
          alertCriteriaOfIdentifiersMap.put(identifierNameInDetection,buildAlertCriteria(null, alertCriteriaOfIdentifierJsonArray, false, product, sigmaToADSFieldMap));
        }
      }
      // parsing the condition
      return antlrCriteria(alertCriteriaOfIdentifiersMap);
    }catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred in buildCriteria",e);
      return null;
    }
  }

  /**
   * converts every key of the identifier json into an alert criteria json struct
   * and adds it to alertCriteriaOfIdentifierJsonArray
   *
   * @param identifierInDetectionJson
   * @param alertCriteriaOfIdentifierJsonArray
   * @param isOR
   * @param product
   * @param sigmaToADSFieldMap
   */
  private static void iterateJsonObject(JSONObject identifierInDetectionJson, JSONArray alertCriteriaOfIdentifierJsonArray, boolean isOR, String product, JSONObject sigmaToADSFieldMap) {
    Iterator<String> keysInIdentifierIterator = identifierInDetectionJson.keys();
    while (keysInIdentifierIterator.hasNext()) {
      String currentKeyInIdentifier = keysInIdentifierIterator.next();
      // Splitting "field|contains|all" gives [field, contains, all]. Index 0 is looked up in the
      // field map, and index 1 selects the condition.
      List<String> keySplitAsArray = Arrays.asList(currentKeyInIdentifier.split("\\"+SigmaConstants.OBLIQUE));
      // A key such as "|all" splits to ["", "all"] and is rewritten as message|contains|all.
      if(keySplitAsArray.contains(SigmaConstants.ALL) && keySplitAsArray.contains("")){
          keySplitAsArray = Arrays.asList(SigmaConstants.MESSAGE,SigmaConstants.CONTAINS,SigmaConstants.ALL);
      }
      JSONObject subAlertCriteriaJsonObject = buildAlertCriteria(keySplitAsArray, identifierInDetectionJson.opt(currentKeyInIdentifier), false, product, sigmaToADSFieldMap);
      alertCriteriaOfIdentifierJsonArray.put(subAlertCriteriaJsonObject);
    }
  }

  /**
   * Lexes and parses the condition string, then evaluates it over the identifier criteria.
   * "criteria" always comes from the first entry, and the threshold fields are added only when a
   * second entry exists.
   */
  public static JSONObject antlrCriteria(JSONObject antlrCriteriaOfIdentifiersMap) {
    CharStream input = CharStreams.fromString(antlrCriteriaOfIdentifiersMap.get(SigmaConstants.CONDITION).toString());
    SigmaLexer lexer = new SigmaLexer(input);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    SigmaParser parser = new SigmaParser(tokens);
    ParseTree parseTree = parser.condition();
    AntlrtoCondition antlrtoCondition = new AntlrtoCondition(antlrCriteriaOfIdentifiersMap);
    Condition condition = antlrtoCondition.visit(parseTree);  
    List<Identifier> conditionAsList = condition.identifierList;
    JSONObject resultJson = new JSONObject()
    .put("criteria", conditionAsList.get(0).resultAlertCriteriaJson);
    if (conditionAsList.size() > 1) {
      String notifInterval = conditionAsList.get(1).notifInterval;
      String noOfOccurence = conditionAsList.get(1).noOfOccurence;
      resultJson.put("notifinterval", notifInterval);
      resultJson.put("noofoccurence",noOfOccurence);
    }

    return resultJson;
  }

  /**
   * updates the values in the alertCriteriaJson
   *
   * @param alertCriteriaJson
   * @param condition
   * @param arrayLogic        is either OR || or AND &&
   * @param key
   * @param value
   * @param isArray
   */
  private static void updateAlertCriteriaJson(JSONObject alertCriteriaJson, int condition, int arrayLogic, String key, String value, boolean isArray) {
    alertCriteriaJson.put("condi", condition);
    alertCriteriaJson.put("logic", arrayLogic);
    alertCriteriaJson.put("key", key);
    alertCriteriaJson.put("value", value);
    alertCriteriaJson.put("isArr", isArray);
  }

  /*
   * Builds one alert criteria json struct.
   *
   * CONDITIONS	      INTEGER_VALUE
   * default            1
   * STARTSWITH         3
   * CONTAINS           4
   * RE                 13
   * ENDSWITH           15
   * empty value        17
   * IP RANGE           21
   *
   * LOGIC	        INTEGER_VALUE
   * OR				      100
   * AND			      111
   *
   * @param keySplitAsArray key split at "|": the sigma field name followed by its modifiers,
   * or null to combine the criteria given in specificParameter
   * @param specificParameter the value after the colon
   * @param isOR logical condition whether all the elements should be present or any of it
   * @param product taken from the logsource JsonObject
   * @param sigmaFieldToElaField detection mapping file, with key as sigma field name, and value as ELA Field name
   * @return alertCriteriaJson
   */
  private static JSONObject buildAlertCriteria(List<String> keySplitAsArray, Object specificParameter, boolean isOR, String product, JSONObject sigmaFieldToElaField) {
    JSONObject alertCriteriaJson = new JSONObject();
    // This is an exact class check, so only a JSONArray counts as an array here.
    Boolean isArray = specificParameter.getClass().equals(JSONArray.class);
    alertCriteriaJson.put("isArr", isArray);
    if (keySplitAsArray != null) {
      /*
       * if specificParameter is instance of a JsonObject, then all has to match
       * or if keySplitAsArray contains "all", then also all of the condition has to match
       */
      boolean containsAll = false;
      String conditionString = null;
      int condition = 1;
      // A key without modifiers keeps condition 1 and OR logic. An "all" anywhere in the list, or
      // a JSONObject value, switches the logic to AND.
      if(keySplitAsArray.size() > 1){
        if (keySplitAsArray.contains("all") ||  specificParameter.getClass().equals(JSONObject.class)) {
          containsAll = true;
        }
        String operation = keySplitAsArray.get(1);
        // An unrecognised modifier leaves condition at 1. cidr and base64offset return early and
        // skip the empty-value and type steps.
        switch (operation) {
          case SigmaConstants.STARTSWITH:
            condition = 3;
            break;
          case SigmaConstants.ENDSWITH:
            condition = 15;
            break;
          case SigmaConstants.CONTAINS:
            condition = 4;
            break;
          case SigmaConstants.REGEX:
            condition = 13;
            break;
          case SigmaConstants.CIDR:
            return alertCriteriaForCIDR(keySplitAsArray, specificParameter, isOR, containsAll, condition, product, sigmaFieldToElaField);
          case SigmaConstants.BASE64OFFSET:
            return alertCriteriaForBase64Offset(keySplitAsArray, specificParameter, isOR, containsAll, condition, product, sigmaFieldToElaField);
        }
        // An empty string overrides any modifier with 17. This applies only when there are
        // modifiers, so a bare field with "" stays at 1.
        if(specificParameter.equals("")){
          condition = 17;// for an empty string value
        }
      }

      
      // The Sigma field must be present in the map; otherwise optJSONObject returns null and
      // optString throws.
      updateAlertCriteriaJson(alertCriteriaJson, condition,
              containsAll ? 111 : 100,
              sigmaFieldToElaField.optJSONObject(keySplitAsArray.get(0)).optString("adsField"),
              processValue(specificParameter),
              false);
      // type 101 for non-string values, 102 for strings
      int type = 102;
      // For arrays, only element 0 decides the type.
      if(isArray){
        if(!((JSONArray)specificParameter).get(0).getClass().equals(String.class)){
          type = 101;
        }
      }else{
        if(!specificParameter.getClass().equals(String.class)){
          type = 101;
        }
      }
      alertCriteriaJson.put("type", type);
    } else {
      // Combine mode: "crit" holds the sub-criteria, and the logic comes from isOR alone.
      alertCriteriaJson.put("crit",specificParameter);
      alertCriteriaJson.put("logic", isOR ? 100 : 111 );

    }
    return alertCriteriaJson;
  }

  /**
   * Converts a duration to seconds, e.g. "2h" → "7200" and "1d" → "86400". Any other suffix is
   * only stripped, e.g. "30s" → "30". The check uses contains, so "d" is tested before "h" and
   * "m". Day counts above 24855 overflow int.
   */
  private static String formatToSeconds(String time) {
	 
	  if(time.contains("d")) {
		  time =  time.substring(0,time.length() - 1);
		  int timeInS = Integer.parseInt(time) * 24 * 60 * 60;
		  return String.valueOf(timeInS);
	  } else if(time.contains("h")){
		  time =  time.substring(0,time.length() - 1);
		  int timeInS =  Integer.parseInt(time) *  60 * 60;
		  return String.valueOf(timeInS);
	  } else if(time.contains("m")) {
		  time =  time.substring(0,time.length() - 1);
		  int timeInS =  Integer.parseInt(time) * 60;
		  return String.valueOf(timeInS);
	  }
	  return time.substring(0,time.length() - 1);
  
  }
  /**
   * builds an IP range criteria from the addresses given in specificParameter
   * @param keySplitAsArray
   * @param specificParameter
   * @param isOR
   * @param product
   * @param sigmaFieldToElaField
   * @return
   */
  private static JSONObject alertCriteriaForCIDR(List<String> keySplitAsArray, Object specificParameter, boolean isOR, boolean containsAll, int condition, String product, JSONObject sigmaFieldToElaField) {
    
    // The value must be a JSONArray. A single string fails the cast, the error is logged, and an
    // empty object is returned. The addresses are stored as one comma-joined value under condition
    // 21.
    JSONObject alertCriteriaJson = new JSONObject();
    try {
      JSONArray addressess = (JSONArray) specificParameter;
      JSONArray alertCriteriaJsonArray = new JSONArray();      
      updateAlertCriteriaJson(alertCriteriaJson, 21,
              containsAll ? 111 : 100,
              sigmaFieldToElaField.optJSONObject(keySplitAsArray.get(0)).optString("adsField"),
              processValue(addressess),
              false);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage());
    }
    return alertCriteriaJson;
  }

  /**
   * builds a criteria for every base64offset-encoded value and combines them using isOR
   * @param keySplitAsArray
   * @param specificParameter
   * @param isOR
   * @param product
   * @param sigmaFieldToElaField
   * @return
   */
private static JSONObject alertCriteriaForBase64Offset(List<String> keySplitAsArray, Object specificParameter, boolean isOR, boolean containsAll, int condition, String product, JSONObject sigmaFieldToElaField) {
  
  // A single value is wrapped into a one-element array. Every element must be a String, or the
  // cast below throws.
  JSONArray valueStrings = specificParameter.getClass().equals(JSONArray.class) ? (JSONArray)specificParameter : new JSONArray().put(specificParameter);
  JSONArray alertCriteriaJsonArray = new JSONArray();
  	for (Object value : valueStrings) {
      JSONObject subAlertCriteriaJson = new JSONObject();
      String valueString = (String) value;
      String[] encodedStringValues = modifyBase64Offset(valueString);
      // condition arrives as 1, since the switch matched base64offset before assigning anything.
      updateAlertCriteriaJson(subAlertCriteriaJson, condition,
            containsAll ? 111 : 100,
            sigmaFieldToElaField.optJSONObject(keySplitAsArray.get(0)).optString("adsField"),
            processValue(encodedStringValues),
            false);
      alertCriteriaJsonArray.put(subAlertCriteriaJson);
  	}
  	// The per-value criteria are combined with 100 when isOR is true and with 111 otherwise.
  	return buildAlertCriteria(null, alertCriteriaJsonArray, isOR,product, sigmaFieldToElaField);
}

/**
 * base64offset modifier will generate all possible
 * permutations of base64 given string
  * @param value there can be only string
  * @return array of strings of size 3 consisting of following
  *           index 0: encoded value
  *           index 1: encoded value with 1 leading space, without 2 starting and 3 ending characters
  *           index 2: encoded value with 2 leading spaces, without 3 starting and 2 ending characters
  */
private static String[] modifyBase64Offset(String value) {
	// Wildcards would be encoded as literal bytes, so they are rejected. The exception propagates
	// up to buildCriteria, which returns null.
	if(containsSpecial(value))throw new IllegalArgumentException("special characters in base64offset string value");
    List<String> encodedValues = new ArrayList<String>();
    for(int i =0; i<3; i++){
        String prefix = String.join("",Collections.nCopies(i, " ")); //repeats space for "i" times
        String valueWithPrefix = prefix + value; //append `i` spaces before the value
        // getBytes() uses the platform default charset, so non-ASCII values encode according to
        // that charset.
        String encodedString = new String(Base64.getEncoder().encode(valueWithPrefix.getBytes()));
        int start = START_OFFSETS[i];
        int end = END_OFFSETS[i] >= 0 ?  encodedString.length() : encodedString.length() + END_OFFSETS[i];
        encodedValues.add(encodedString.substring(start,end));
      }
    return (encodedValues.toArray(new String[encodedValues.size()]));
  }

    public static String ipToBinary(String ipAddress) {
        String[] segments = ipAddress.split("\\.");
        String resultBinary = "";
        for(String segment : segments) {
          int integerSegment = Integer.parseInt(segment);
          String binaryOfSegment = Integer.toBinaryString(integerSegment);
          resultBinary += StringUtils.leftPad(binaryOfSegment,8,'0');
        }
        return resultBinary;
    }

  private static boolean containsSpecial(String value){
        // checks for the wildcards * and ?
        Matcher matcher = SPECIAL_CHECK.matcher(value);
        return (matcher.find());
  }

  /**
   * A JSONArray is joined with "," and no spaces, so ["a","b"] → "a,b". An empty array makes
   * substring(0, -1) throw. Any other value goes through its own toString.
   */
  private static String processValue(Object value) {
    String valueInString = value.toString();
    if(value instanceof JSONArray) {
        JSONArray values = (JSONArray) value;
        String resultString = "";
        for(Object object : values){
            resultString += object + ",";
        }
        return resultString.substring(0, resultString.length() - 1);
    }
    return valueInString;
  }
}
