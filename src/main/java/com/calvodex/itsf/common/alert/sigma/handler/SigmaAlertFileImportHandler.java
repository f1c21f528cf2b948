/*
 * Validates an uploaded Sigma rule and, when every check passes, hands its raw text to a pluggable
 * handler that stores it as a temporary file. importSigmaProfile drives the flow: it reads the
 * whole stream into a string, screens the raw text with validateYamlFile, converts it to JSON with
 * YamlUtil, and then runs validateSigmaRule. validateSigmaRule chains isValidSigmaRule,
 * isCorrelationSigmaRule, isUnSupportedRule and isDeprecatedRule in that order and stops at the
 * first failure. Each check reports a failure as a BaseStatusCode, which the caller throws. The
 * other public helpers classify conditions, timeframes and file names, and none of them keeps
 * state.
 */
package com.calvodex.itsf.common.alert.sigma.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.sigma.handler.SigmaAlertFileHandler;
import com.calvodex.itsf.common.sigma.handler.SigmaFieldsHandler;
import com.calvodex.itsf.common.util.YamlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SigmaAlertFileImportHandler {

    private static final Logger LOGGER                          = Logger.getLogger(SigmaAlertFileImportHandler.class.getName());
    /**
     * Matches aggregation conditions such as "count(EventID) by Host > 3". The " by " part is
     * required, so a bare "count() > 5" does not match this pattern.
     */
    private static final Pattern CORRELATION_PATTERN            = Pattern
                                                                        .compile("(count|max|min|avg|sum)\\(([a-zA-Z0-9*_$]*)\\)\\sby\\s([a-zA-Z0-9*_$]*)\\s>\\s([0-9]*)");
    /**
     * Matches the plain event-count threshold "count() > N" and captures N as group 1.
     */
    private static final Pattern THRESHOLD_PATTERN              = Pattern.compile("count\\(\\)\\s>\\s([0-9]*)");
    /**
     * Flags a line that defines a YAML anchor, such as "key: &name".
     */
    private static final Pattern YAML_ANCHOR_PATTERN            = Pattern.compile("[ A-Za-z0-9_@.|#&+-]+\\s*:\\s*&\\s*[ A-Za-z0-9_@.|#&+-]+");
    /**
     * Flags a line that uses an alias, such as "key: *name", and also the merge key form "<<:
     * *name".
     */
    private static final Pattern YAML_ALIAS_PATTERN             = Pattern.compile("([ A-Za-z0-9_@.|#&+-]+|<<)\\s*:\\s*\\*\\s*[ A-Za-z0-9_@.|#&+-]+");
    /**
     * The limit is counted in characters of the decoded text, not in bytes of the stream.
     */
    private static final Integer SIGMA_FILE_CONTENT_MAX_LENGTH  = 1000000;
    /**
     * These are the accepted values of the rule's level field. isValidSigmaRule checks them
     * through contains, which uses equals, so "High" is rejected.
     */
    private static final ArrayList<String> SIGMA_LEVELS         = new ArrayList<>(Arrays.asList("critical", "high", "medium", "low", "informational"));


    /**
     * On success it returns saveFileLocation, isSigma and status. The finally block closes the
     * stream on every path. A BaseStatusCode is rethrown unchanged. Any other exception, including
     * a JSON lookup failure during validation, is logged and replaced by status code 1.
     */
    public static JSONObject importSigmaProfile(InputStream stream, JSONObject requestObject) throws Exception {

        JSONObject returnObject = new JSONObject();
        try {
            String sigmaFileContent = inputStreamToString(stream);
            // The implementation is looked up by key on each call. It supplies both the threshold
            // ceiling used below and the storage of the accepted text.
            SigmaAlertFileHandler sigmaAlertFileHandler = (SigmaAlertFileHandler) ObjectFactory.getInstance().getImpl("ALERT_SIGMA_IMPORT_IMPL_CLASS");
            Integer maxThresholdCount = sigmaAlertFileHandler.getMaxThresholdEvent();
            // The raw text is screened before parsing, so anchors, aliases and oversized input
            // never reach the YAML converter.
            BaseStatusCode yamlStatusCode = validateYamlFile(sigmaFileContent);
            if(yamlStatusCode != null){
                throw yamlStatusCode;
            }
            JSONObject sigmaJson = YamlUtil.convertYamlToJson(sigmaFileContent);
            BaseStatusCode baseStatusCode = validateSigmaRule(sigmaJson,maxThresholdCount);
            if(baseStatusCode != null){
                throw baseStatusCode;
            }
            // This line runs only after every check has passed, so a rejected rule never reaches
            // saveSigmaTempFile.
            String fileName = sigmaAlertFileHandler.saveSigmaTempFile(sigmaFileContent);

            returnObject.put("saveFileLocation", fileName);
            returnObject.put("isSigma", true);
            returnObject.put("status", "true");
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw BaseStatusCode.getBaseStatusCode(1);
        } finally {
            stream.close();
        }
        return returnObject;
    }

    // Rejects oversized content, deeply indented lines and YAML anchors/aliases
    private static BaseStatusCode validateYamlFile(String sigmaFileContent) throws IOException {
        if(sigmaFileContent.length()> SIGMA_FILE_CONTENT_MAX_LENGTH){
            return BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_sigma_rule");
        }
        BufferedReader reader = new BufferedReader(new StringReader(sigmaFileContent));
        String line = null;

        while ((line=reader.readLine())!=null){
            int indentationLength = indentationLength(line);
            if(indentationLength > 20 || containsAnchorAlias(line)){
                return BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_sigma_rule");
            }
        }

        return null;
    }
    private static Boolean containsAnchorAlias(String line) {

        Matcher anchorMatcher = YAML_ANCHOR_PATTERN.matcher(line);
        Matcher aliasMatcher = YAML_ALIAS_PATTERN.matcher(line);

        if(!anchorMatcher.find() && !aliasMatcher.find()){
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }
    /**
     * Counts leading characters for which Character.isSpaceChar is true and stops at the first
     * other character. A tab is not a space character, so a tab ends the count, and a line made
     * only of spaces returns its full length.
     */
    private static Integer indentationLength(String line) {

        int indentLength = 0;

        for(int i=0;i<line.length();i++){
              if(Character.isSpaceChar(line.charAt(i)))
                  indentLength++;
              else
                return indentLength;
        }
        return indentLength;
    }
    /**
     * Runs the checks in a fixed order and returns the status of the first failure, or null if all
     * pass. The correlation check comes before isUnSupportedRule, so aggregation rules get their
     * own message key.
     */
    private static BaseStatusCode validateSigmaRule(JSONObject sigmaJson, Integer maxThresholdCount) {

        if(!isValidSigmaRule(sigmaJson)){
            return BaseStatusCode.getBaseStatusCode(1002008);
        }
        if(isCorrelationSigmaRule(sigmaJson)){
            return BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_correlation_rule");
        }
        // isUnSupportedRule returns TRUE when the rule passes its limits, which is why the result
        // is negated here.
        if(!isUnSupportedRule(sigmaJson,maxThresholdCount)){
            return BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_sigma_rule");
        }
        if(isDeprecatedRule(sigmaJson)){
            return BaseStatusCode.getBaseStatusCode(1002008,"itsf.alert.sigma.deprecated_sigma_rule");
        }
        return null;
    }
    /**
     * Reads 1024-byte chunks until read returns -1, then decodes the bytes with the platform
     * default charset. An IOException is logged and becomes status code 1.
     */
    private static String inputStreamToString(InputStream inputStream) throws BaseStatusCode {
        
        String returnString=null;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            returnString = result.toString();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw BaseStatusCode.getBaseStatusCode(1);
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage());
            }
        }
        return returnString;
    }

    /**
     * A valid rule needs a title, a logsource, a detection block with a condition, and a level
     * from SIGMA_LEVELS. If detection is not an object or level is absent, getJSONObject or
     * getString throws instead of this method returning FALSE.
     */
    public static Boolean isValidSigmaRule(JSONObject sigmaJson) {

        if (sigmaJson != null && sigmaJson.has("title") && sigmaJson.has("logsource") && sigmaJson.has("detection") && (sigmaJson.getJSONObject("detection").has("condition")) && SIGMA_LEVELS.contains(sigmaJson.getString("level"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns FALSE at the first limit that fails: no ADS log type for the logsource, a Sigma
     * field whose ADS mapping is empty, a timeframe outside 2 to 99 minutes, a count() threshold
     * below 2 or above maxTresholdCount, or status "unsupported". With maxTresholdCount 10,
     * "count() > 5" passes and "count() > 1" fails.
     */
    public static Boolean isUnSupportedRule(JSONObject sigmaJson, Integer maxTresholdCount) {

        JSONObject sigmaToAdsFieldJsonObject = SigmaFieldsHandler.getSigmaFieldsToAdsFields(sigmaJson).optJSONObject("SIGMA_FIELDS_TO_ADS_FIELDS");
        Iterator sigmaToAdsFieldsKeysIterator = sigmaToAdsFieldJsonObject.keys();
        if (SigmaLogType.getSigmaLogType(sigmaJson.optJSONObject("logsource")).isEmpty()) {
            return Boolean.FALSE;
        }
        while (sigmaToAdsFieldsKeysIterator.hasNext()) {
            String sigmaField = sigmaToAdsFieldsKeysIterator.next().toString();
            if (sigmaToAdsFieldJsonObject.optJSONObject(sigmaField).isEmpty()) {
                return Boolean.FALSE;
            }
        }
        // formatToMinutes turns a timeframe of "1h" into 60 minutes, which passes. "2h" gives 120
        // minutes, which is over 99 and fails.
        if (sigmaJson.optJSONObject("detection").has("timeframe")) {
            String timeFrame = sigmaJson.optJSONObject("detection").getString("timeframe");
            int timeInMinute = formatToMinutes(timeFrame);
            if (timeInMinute < 2 || timeInMinute > 99) {
                return Boolean.FALSE;
            }
        }
        Matcher matcher = THRESHOLD_PATTERN.matcher(sigmaJson.optJSONObject("detection").optString("condition"));
        if (matcher.find()) {
            int noOfEvents = Integer.parseInt(matcher.group(1));
            if (noOfEvents < 2 || noOfEvents > maxTresholdCount) {
                return Boolean.FALSE;
            }
        }
        if(sigmaJson.has("status") && sigmaJson.optString("status").equals("unsupported")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * Treats a rule as a correlation rule when its condition matches CORRELATION_PATTERN, when it
     * has a top-level correlation key, or when the condition contains "near" anywhere as a plain
     * substring.
     */
    public static Boolean isCorrelationSigmaRule(JSONObject sigmaJson) {

        String condition = sigmaJson.optJSONObject("detection").optString("condition");
        Matcher matcher = CORRELATION_PATTERN.matcher(condition);
        Boolean found = matcher.find();
        return found || sigmaJson.has("correlation") || condition.contains("near");
    }

    public static Boolean checkIfThreshold(String condition) {

        Matcher matcher = THRESHOLD_PATTERN.matcher(condition);
        return matcher.find();
    }

    public static Boolean isYmlFile(String fileName) {

        return fileName.endsWith(".yml") || fileName.endsWith(".yaml");
    }

    /**
     * The unit is chosen by the first of "d", "h" and "s" found anywhere in the string, and the
     * last character is dropped before parsing. For example, "2d" gives 2*24*60 = 2880 and "3h"
     * gives 180. Without one of those letters the value is taken as minutes, so "15m" gives 15.
     */
    public static int formatToMinutes(String time) {

        int timeInM;
        if (time.contains("d")) {
            time = time.substring(0, time.length() - 1);
            timeInM = Integer.parseInt(time) * 24 * 60;
        } else if (time.contains("h")) {
            time = time.substring(0, time.length() - 1);
            timeInM = Integer.parseInt(time) * 60;
        } else if (time.contains("s")) {
            time = time.substring(0, time.length() - 1);
            timeInM = Integer.parseInt(time) % 60;
        } else {
            timeInM = Integer.parseInt(time.substring(0, time.length() - 1));
        }
        return timeInM;
    }

    /**
     * Status "deprecated" is checked separately from "unsupported" so that it can carry its own
     * message key.
     */
    private static Boolean isDeprecatedRule(JSONObject sigmaJson){
        if(sigmaJson.has("status") && sigmaJson.optString("status").equals("deprecated")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
