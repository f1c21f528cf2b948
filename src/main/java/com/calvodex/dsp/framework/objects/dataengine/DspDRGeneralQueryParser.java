/*
 * Expands placeholder tokens in a query template into Lucene query syntax, using the time range
 * and extra_params map of a DEParams view. parseQuery first handles start-end placeholders
 * {{TOKEN:}}text{{:TOKEN}}, passing the enclosed text to parseStartEndString, then value
 * placeholders {{:TOKEN:}}, which parseValueString builds from deParams alone. The token names
 * come from two static lists that each constructor call rebuilds, so all instances share them.
 * After substitution, filterNullElements prunes match-all clauses joined by AND or OR. The comma,
 * List and JSONArray helpers turn multi-value inputs into OR-joined terms, lowercasing bare
 * operator words and escaping special characters.
 */
package com.calvodex.dsp.framework.objects.dataengine;

import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;

public class DspDRGeneralQueryParser extends DRGeneralQueryParser {

    /**
     * Token names scanned in the {{TOKEN:}}...{{:TOKEN}} form; each one needs a case in
     * parseStartEndString, or parseQuery throws when its placeholder appears.
     */
    private static ArrayList<String> parseStartEndTokenList;
    /**
     * Token names scanned in the {{:TOKEN:}} form, in list order; parseValueString resolves each
     * one, and a name listed here without a case there throws once its placeholder is found.
     */
    private static ArrayList<String> parseValueTokenList;

    /**
     * Whole-value words that escapeOperatorInQueryValues lowercases so the Lucene classic parser
     * reads them as terms rather than boolean operators; matching is exact and case-sensitive.
     */
    private static ArrayList<String> operatorList = new ArrayList<>(Arrays.asList("OR", "AND", "NOT"));

    /**
     * Shared logger; the DRIVE_LETTER, SECURITY_ID and SERVER_ID cases write their built clause to
     * it at info level.
     */
    protected static Logger logger = Logger.getLogger("DataEngineLogger");

    public DspDRGeneralQueryParser() {
        // Rebuilds the shared static token lists on each construction; parseQuery is an instance
        // method, so the lists are always filled before any parse.
        initTokenMap();
    }

    private static void initTokenMap() {
        parseStartEndTokenList = new ArrayList<>();
        // REPORT_GENERATION_ID and INCIDENT_ID also appear among the value tokens; the {{NAME:}}
        // and {{:NAME:}} markers differ, so each pass matches only its own form.
        parseStartEndTokenList.add("REPORT_GENERATION_ID");
        parseStartEndTokenList.add("INCIDENT_ID");

        parseValueTokenList = new ArrayList<>();
        parseValueTokenList.add("TIME_GENERATED");
        parseValueTokenList.add("ACTION_CRITERIA");
        parseValueTokenList.add("SHARE_CRITERIA");
        parseValueTokenList.add("USER_CRITERIA");
        parseValueTokenList.add("FILE_SYSTEM_CRITERIA");
        parseValueTokenList.add("REPORT_GENERATION_ID");
        parseValueTokenList.add("CUSTOM_CRITERIA");
        parseValueTokenList.add("INCIDENT_ID");
        parseValueTokenList.add("DRIVE_LETTER");
        parseValueTokenList.add("SECURITY_ID");
        parseValueTokenList.add("ENDPOINT_ID");
        parseValueTokenList.add("SECURITY_STRING_CRITERIA");
        parseValueTokenList.add("FILE_NAME_CRITERIA");
        parseValueTokenList.add("STALE_USERS_LIST");
        parseValueTokenList.add("FILE_SIZE_CRITERIA");
        parseValueTokenList.add("IS_DIRECTORY");
        parseValueTokenList.add("FILE_OWNER_CRITERIA");
        parseValueTokenList.add("SHARE_PATH_CRITERIA");
        parseValueTokenList.add("LAST_WRITE_TIME_CRITERIA");
        parseValueTokenList.add("SERVER_ID");
        parseValueTokenList.add("NODE_INDEX_CRITERIA");
        parseValueTokenList.add("PARENT_ID_CRITERIA");
        parseValueTokenList.add("FILE_PATH_CRITERIA");
        parseValueTokenList.add("DRIVE_LETTER_CRITERIA");
        parseValueTokenList.add("GROUP_ID_CRITERIA");
        parseValueTokenList.add("SUBLEVEL_CRITERIA");
        parseValueTokenList.add("NODE_UNIQUE_KEY");
    }

    /**
     * Parse START-END type tokens manually. (add new token in parse methods)
     *
     * @param token the start-end token name
     * @param parseStr - the string which is to be manually parsed.
     * @param deParams
     * @return the query text replacing the token, or an empty quoted string
     * @throws Exception if the token has no parsing logic
     */
    private String parseStartEndString(String token, String parseStr, DEParams deParams) throws Exception {
        // Of the listed start-end tokens, only REPORT_GENERATION_ID has a case here; an
        // INCIDENT_ID start-end placeholder falls to the default and throws.
        switch (token) {
            case "REPORT_GENERATION_ID":
                // Escapes Lucene special characters in the enclosed text so it is matched
                // literally, e.g. a+b becomes a\+b.
                parseStr = QueryParser.escape(parseStr);
                break;
            case "IS_SHARE_CRITERIA":
                parseStr = objectReplaceString(parseStr);
                break;
            //add new token logic here
            default:
                throw new Exception("EXCEPTION : DRQuery contains token '" + token + "' but does not have parsing logic!");
        }
        // Empty enclosed text yields an empty quoted phrase instead of nothing, so a clause stays
        // in that spot; e.g. {{REPORT_GENERATION_ID:}}{{:REPORT_GENERATION_ID}} becomes "".
        return (parseStr != null && !parseStr.isEmpty()) ? parseStr : "\"\"";
    }

    /**
     * Parse VALUE type tokens manually.
     *
     * @param token the value token name
     * @param deParams
     * @return the query text replacing the token
     * @throws Exception if the token has no parsing logic
     */
    private String parseValueString(String token, DEParams deParams) throws Exception {
        // Default for the cases that leave it untouched when their input is absent: an empty
        // quoted phrase, which filterNullElements does not strip, unlike the *:* that many cases
        // return.
        String parseStr = "\"\"";
        switch (token) {
            case "TIME_GENERATED":
                if (deParams.viw.from_time != null && deParams.viw.to_time != null) {
                    // Inclusive range, e.g. from 100 and to 200 give TIME_GENERATED:[100 TO 200];
                    // both bounds are needed, otherwise the clause matches everything.
                    parseStr = "TIME_GENERATED:[" + deParams.viw.from_time + " TO " + deParams.viw.to_time + "]";
                } else {
                    parseStr = "*:*";
                }
                break;
            case "INCIDENT_ID":
                if (deParams.viw.extra_params.get("INCIDENT_ID") != null) {
                    // The id is inserted as its string form, with no escaping.
                    parseStr = "INCIDENT_ID:" + deParams.viw.extra_params.get("INCIDENT_ID") + "";
                } else {
                    parseStr = "*:*";
                }
                break;
            case "ACTION_CRITERIA":
            case "SHARE_CRITERIA":
            case "USER_CRITERIA":
                String value = (String) deParams.viw.extra_params.get(token);
                if (value != null) {
                    // A comma list becomes an OR group, e.g. "'a', b" gives ( a OR b ); without a
                    // value the empty-phrase default stays.
                    parseStr = "( " + parseCommaToLogicalOperator(value, "OR", true) + " )";
                }
                break;
            case "SECURITY_STRING_CRITERIA":
                String securityValue = (String) deParams.viw.extra_params.get(token);
                if(securityValue != null) {
                    // The four-argument helper escapes each value and backslashes its spaces
                    // before the values are grouped under SECURITY_UNIQUE_KEY.
                    parseStr = " SECURITY_UNIQUE_KEY: (" + parseCommaToLogicalOperator(securityValue, "OR", true, true) + " )";
                } else{ 
                    // Without a value, the clause excludes every document that has a
                    // SECURITY_UNIQUE_KEY instead of matching all.
                    parseStr = "-SECURITY_UNIQUE_KEY:*";
                }
                break;
            case "FILE_OWNER_CRITERIA":
           		   String fileOwnerValue = (String) deParams.viw.extra_params.get(token);
                		if(fileOwnerValue != null){
                			parseStr = " FILE_OWNER: ("+parseCommaToLogicalOperator(fileOwnerValue, "OR", true, true)+" )";
                		}
                		else{
                			// An absent owner list matches all, so filterNullElements can drop the
                			// clause when AND or OR joins it to the rest.
                			parseStr = "*:*";
                		}
           		   break;
                
            case "REPORT_GENERATION_ID":
                if (deParams.viw.extra_params.get("REPORT_GENERATION_ID") != null) {
                    // The runtime type of the value picks the form: a Long sets a lower bound, an
                    // ArrayList gives an OR of exact ids, and a Map gives an incremental clause.
                    if (deParams.viw.extra_params.get("REPORT_GENERATION_ID") instanceof Long) {
                        Long id = (Long) deParams.viw.extra_params.get("REPORT_GENERATION_ID");
                        // e.g. 42 gives REPORT_GENERATION_ID:>=42.
                        parseStr = "REPORT_GENERATION_ID:>=" + id;
                    }
                    else if (deParams.viw.extra_params.get("REPORT_GENERATION_ID") instanceof ArrayList) {
                        ArrayList<Long> ids = (ArrayList<Long>) deParams.viw.extra_params.get("REPORT_GENERATION_ID");
                        // An empty id list matches all rather than nothing.
                        if (!ids.isEmpty()) {
                            String query = "";
                            for (Long id : ids) {
                                if (query == "") {
                                    query = id.toString();
                                } else {
                                    // e.g. [3, 7] builds 3 OR 7, giving REPORT_GENERATION_ID: ( 3
                                    // OR 7 ).
                                    query = query + " OR " + id.toString();
                                }
                                
                            }
                            parseStr = "REPORT_GENERATION_ID: ( " + query + " )";
                        } else {
                            parseStr = " *:*";
                        }
                    }
                    // for Map support
                    else if (deParams.viw.extra_params.get("REPORT_GENERATION_ID") instanceof Map) {
                        Map reportGenMap = (Map) deParams.viw.extra_params.get("REPORT_GENERATION_ID");
                        Boolean handleIncremental = false;
                        if (reportGenMap.containsKey("HANDLE_INCREMENTAL")) {
                            // The flag depends only on whether the key is present; its mapped
                            // value is never read.
                            handleIncremental = reportGenMap.containsKey("HANDLE_INCREMENTAL");
                        }
                        if (handleIncremental) {
                            Long id = (Long) reportGenMap.get("REPORT_GENERATION_ID");
                            // Matches the given run exactly, or any later run flagged incremental,
                            // e.g. id 5 gives ((REPORT_GENERATION_ID:5) OR
                            // (REPORT_GENERATION_ID:>5 AND IS_INCREMENTAL:true)); a Map without
                            // the key, or a value of any other type, leaves the empty-phrase
                            // default.
                            parseStr = "((REPORT_GENERATION_ID:" + id + ") OR (REPORT_GENERATION_ID:>" + id + " AND IS_INCREMENTAL:true))";
                        }
                    }
                } else {
                    parseStr = " *:*";
                }
                break;
            case "ENDPOINT_ID":
                if (deParams.viw.extra_params.get("ENDPOINT_ID") != null) {
                    // The value must be a JSONArray whose elements getLong can read; they are
                    // joined with OR, e.g. [10, 11] gives ENDPOINT_ID: ( 10 OR 11 ), and an empty
                    // array matches all.
                    JSONArray ids = (JSONArray) deParams.viw.extra_params.get("ENDPOINT_ID");
                    int size = ids.length();
                    if (size != 0) {
                        String query = "";
                        for (int index = 0;index<size;index++) {
                            if (query == "") {
                                query = String.valueOf(ids.getLong(index));
                            } else {
                                query = query + " OR " + String.valueOf(ids.getLong(index));
                            }
                        }
                        parseStr = "ENDPOINT_ID: ( " + query + " )";
                    } else {
                        parseStr = " *:*";
                    }
                } else {
                    parseStr = " *:*";
                }
                break;
            case "CUSTOM_CRITERIA":
                String criteria = (String) deParams.viw.extra_params.get("CUSTOM_CRITERIA");
                if (criteria != null) {
                    // Caller-supplied query text goes in verbatim with no escaping, so its syntax
                    // takes effect in the final query.
                    parseStr = " " + criteria;
                } else {
                    parseStr = " *:*";
                }
                break;
            case "DRIVE_LETTER":
                String dlCriteria = (String) deParams.viw.extra_params.get("DRIVE_LETTER");
                if (dlCriteria != null) {
                    // Only a whole value equal to OR, AND or NOT is lowercased; any other text,
                    // commas and special characters included, goes in unchanged.
                    dlCriteria = escapeOperatorInQueryValues(dlCriteria);
                    parseStr = "DRIVE_LETTER: ( " + dlCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                logger.info(parseStr);
                break;
            case "SECURITY_ID":
                String sidCriteria = (String) deParams.viw.extra_params.get("SECURITY_ID");
                if (sidCriteria != null) {
                    sidCriteria = escapeOperatorInQueryValues(sidCriteria);
                    parseStr = "SECURITY_ID: ( " + sidCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                logger.info(parseStr);
                break;
            case "SERVER_ID":
                Object serverId = deParams.viw.extra_params.get("SERVER_ID");
                // Any object is accepted and rendered through toString, so a number or a string
                // both work.
                String serverCriteria = serverId != null ? serverId.toString() : null;
                if (serverCriteria != null) {
                    parseStr = "SERVER_ID: ( " + serverCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                logger.info(parseStr);
                break;
            case "STALE_USERS_LIST":
                String staleUsersCriteria = (String) deParams.viw.extra_params.get(token);
                if (staleUsersCriteria != null) {
                    // Without a list, the empty-phrase default remains rather than *:*.
                    parseStr = " OWNER_SID: (" + parseCommaToLogicalOperator(staleUsersCriteria, "OR", true, true) + " )";
                }
                break;
            case "FILE_NAME_CRITERIA":
                String nameCriteria = (String) deParams.viw.extra_params.get(token);
                if (nameCriteria != null) {
                    nameCriteria = escapeOperatorInQueryValues(nameCriteria);
                    parseStr = DRQuery.buildSingleQueryClauseStr("FILE_FOLDER_NAME", nameCriteria, 1, false, true);
                } else {
                    parseStr = " *:*";
                }
                break;
            case "FILE_SIZE_CRITERIA":
                String sizeCriteria = null;
                // containsKey guards the toString call; the value goes in unescaped, so range
                // syntax survives, e.g. [0 TO 100] gives FILE_SIZE: ( [0 TO 100] ).
                if (deParams.viw.extra_params.containsKey(token)) {
                    sizeCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (sizeCriteria != null) {
                    parseStr = "FILE_SIZE: ( " + sizeCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                break;
            case "IS_DIRECTORY":
                String fileOwnerCriteria = null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    // The value passes through toString, so a Boolean works, e.g. true gives
                    // IS_DIRECTORY :true.
                    fileOwnerCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (fileOwnerCriteria != null) {
                    fileOwnerCriteria = escapeOperatorInQueryValues(fileOwnerCriteria);
                    parseStr = "IS_DIRECTORY :" + fileOwnerCriteria;
                } else{
                    parseStr = " *:*";
                }
                break;
            case "SHARE_PATH_CRITERIA":
                String shareCriteria = (String) deParams.viw.extra_params.get(token);
                if (shareCriteria != null) {
                    shareCriteria = escapeOperatorInQueryValues(shareCriteria);
                    // SHARE_PATH_CRITERIA and FILE_PATH_CRITERIA both target LOCAL_PATH with the
                    // same builder arguments.
                    parseStr = DRQuery.buildSingleQueryClauseStr("LOCAL_PATH", shareCriteria, 7, false, true);
                } else {
                    parseStr = " *:*";
                }
                break;
            case "LAST_WRITE_TIME_CRITERIA":
                String metadataCriteria = null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    metadataCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (metadataCriteria != null) {
                    parseStr = "LAST_WRITE_TIME: ( " + metadataCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                break;
            case "NODE_INDEX_CRITERIA":
                String nodeIndexCriteria = null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    nodeIndexCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (nodeIndexCriteria != null) {
                    parseStr = "NODE_INDEX: ( " + nodeIndexCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                break;
            case "PARENT_ID_CRITERIA":
                String parentIdCriteria = null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    parentIdCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (parentIdCriteria != null) {
                    parseStr = "PARENT_ID: ( " + parentIdCriteria + " )";
                } else {
                    parseStr = " *:*";
                }
                break;
            case "FILE_PATH_CRITERIA":
                String filePathCriteria= null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    filePathCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (filePathCriteria != null) {
                    filePathCriteria = escapeOperatorInQueryValues(filePathCriteria);
                    parseStr = DRQuery.buildSingleQueryClauseStr("LOCAL_PATH", filePathCriteria, 7, false, true);
                } else {
                    parseStr = " *:*";
                }
                break;
            case "DRIVE_LETTER_CRITERIA":
                // A List value is turned into an escaped OR group term by term; any other value is
                // rendered as one string and passed to the clause builder.
                if(deParams.viw.extra_params.get(token) instanceof List){
                    List drives = (List) deParams.viw.extra_params.get(token);
                    if(drives.size() > 0){
                        // e.g. ["C:", "D:"] gives DRIVE_LETTER: (C\: OR D\: ), because
                        // QueryParser.escape escapes each colon.
                        parseStr = "DRIVE_LETTER: (" + parseListToLogicalOperator(drives, "OR", true, true) + " )";
                    }else{
                        parseStr= " *:*";
                    }
                }else{
                    String driveLetterCriteria= null;
                    if (deParams.viw.extra_params.containsKey(token)) {
                        driveLetterCriteria = deParams.viw.extra_params.get(token).toString();
                    }
                    if (driveLetterCriteria != null) {
                        driveLetterCriteria = escapeOperatorInQueryValues(driveLetterCriteria);
                        parseStr = DRQuery.buildSingleQueryClauseStr("DRIVE_LETTER", driveLetterCriteria, 1, false, true);
                    } else {
                        parseStr = " *:*";
                    }
                }
                break;
            case "GROUP_ID_CRITERIA":
                String groupIDCriteria = null;
                if (deParams.viw.extra_params.containsKey(token)) {
                    groupIDCriteria = deParams.viw.extra_params.get(token).toString();
                }
                if (groupIDCriteria != null) {
                    parseStr = DRQuery.buildSingleQueryClauseStr("GROUP_ID", groupIDCriteria, 1, false, true);
                } else {
                    parseStr = " *:*";
                }
                break;
            case "SUBLEVEL_CRITERIA":
                if (deParams.viw.extra_params.containsKey(token)) {
                    // Concatenation with an empty string renders any value as text before it
                    // reaches the builder, including a null value, which becomes the word null.
                    parseStr = DRQuery.buildSingleQueryClauseStr("SUBLEVEL", deParams.viw.extra_params.get(token) + "", 4, false, false);
                } else {
                    parseStr = " *:*";
                }
                break;
            case "NODE_UNIQUE_KEY":
                JSONArray nodeUniqueKeyCriteria = (JSONArray) deParams.viw.extra_params.get(token);
                if(nodeUniqueKeyCriteria != null) {
                    // Without the array, the empty-phrase default remains.
                    parseStr = " NODE_UNIQUE_KEY: (" + parseJSONArrayToLogicalOperator(nodeUniqueKeyCriteria, "OR", true, true) + " )";
                }
                break;
            default:
                // Any token without a case lands here, including listed names such as
                // FILE_SYSTEM_CRITERIA, so a query holding that placeholder fails at this point.
                throw new Exception("EXCEPTION : DRQuery contains token '" + token + "' but does not have parsing logic!");
        }
        return parseStr;
    }

    @Override
    public String parseQuery(String query, DEParams deParams) throws Exception {
        for (String token : parseStartEndTokenList) {
            // The tempered body ((?!\{\{:).)* stops before any {{:, so a match never runs past its
            // own closing marker or over a value placeholder; the dot does not match line breaks,
            // so a body that spans lines is not matched.
            String patternStr = "\\{\\{" + token + ":\\}\\}((?!\\{\\{:).)*\\{\\{:" + token + "\\}\\}";
            String startToken = "{{" + token + ":}}";
            String endToken = "{{:" + token + "}}";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher match = pattern.matcher(query);
            // The matcher walks the original text while query is rebuilt; String.replace swaps
            // every identical placeholder at once, so the first find handles all copies of a
            // repeated body.
            while (match.find()) {
                // Stripping both markers recovers the enclosed text, e.g.
                // {{REPORT_GENERATION_ID:}}a b{{:REPORT_GENERATION_ID}} yields a b.
                String tokenValue = match.group().replace(startToken, "");
                tokenValue = tokenValue.replace(endToken, "");
                query = query.replace(startToken + tokenValue + endToken, parseStartEndString(token, tokenValue, deParams));
            }

        }

        for (String token : parseValueTokenList) {
            String patternStr = "\\{\\{:" + token + ":\\}\\}";
            String replaceToken = "{{:" + token + ":}}";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher match = pattern.matcher(query);
            while (match.find()) {
                // Every occurrence of the placeholder gets the same clause; parseValueString still
                // runs once per find, and the finds after the first leave the already replaced
                // query unchanged.
                query = query.replace(replaceToken, parseValueString(token, deParams));
            }

        }

        // Runs last so the *:* clauses built for absent inputs are pruned from the assembled
        // query.
        query = filterNullElements(query);
        return query;
    }

    /**
     * Removes match-all (*:*) clauses that are joined to the rest of the query by AND or OR.
     *
     * @param query
     * @return the query without those clauses
     */
    public String filterNullElements(String query) {
        String replaceToken = "";

        // Drops a connector followed by *:* and any trailing whitespace, e.g. A AND *:* AND B
        // becomes A AND B.
        String patternStr1 = "(AND|OR)(\\s+\\*\\:\\*)(\\s*)";
        Pattern pattern1 = Pattern.compile(patternStr1);
        Matcher matcher1 = pattern1.matcher(query);
        String filteredQuery = matcher1.replaceAll(replaceToken);

        // Then drops a leading *:* with its connector, e.g. *:* AND B becomes " B"; a lone *:*, a
        // bracketed one with no connector, or one joined by NOT stays.
        String patternStr2 = "(\\s*\\*\\:\\*\\s+)(AND|OR)";
        Pattern pattern2 = Pattern.compile(patternStr2);
        Matcher matcher2 = pattern2.matcher(filteredQuery);
        filteredQuery = matcher2.replaceAll(replaceToken);
        return filteredQuery;
    }

    /**
     * Splits on commas, trims each part, skips blanks, strips one pair of surrounding single
     * quotes when asked, lowercases a bare operator word and joins the parts with the given
     * operator; e.g. "'a', b ,,AND" with OR gives a OR b OR and. Null or blank input returns an
     * empty string, and unlike the four-argument form no Lucene escaping is applied.
     */
    public String parseCommaToLogicalOperator(String parseStr, String logicalOper, boolean replaceSingleQuote) {
        String retStr = "";
        if (parseStr != null && !parseStr.trim().isEmpty()) {
            String[] values = parseStr.split(",");
            int len = values.length;
            for (int i = 0; i < len; i++) {
                if (values[i] != null && !values[i].trim().isEmpty()) {
                    String value = values[i].trim();
                    if (replaceSingleQuote && value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    value = escapeOperatorInQueryValues(value);

                    if (retStr.equals("")) {
                        retStr = value;
                    } else {
                        retStr = retStr + " " + logicalOper + " " + value;
                    }
                }
            }
        }
        return retStr;
    }

    private String objectReplaceString(String parseStr) throws Exception {
        String[] inputs = parseStr.split(";;;");
        HashMap<String, Object> inputParams = new HashMap<>();
        inputParams.put("objectClass", inputs[0]);

        String objectGuidStr = inputs[3];

        inputParams.put("object_guid", new ArrayList<>(Arrays.asList(objectGuidStr.split(","))));
        HashMap<String, Object> inputParamsMap = new HashMap<>();
        String[] inputStr = inputs[2].split(",");
        String value = "";
        for (int i = 0; i < inputStr.length; i++) {
            String[] objVals = ((String) inputParamsMap.get(inputStr[i])).split(",");
            for (int objValsIndex = 0; objValsIndex < objVals.length; objValsIndex++) {
                String objVal = objVals[objValsIndex].trim();
                if (objVal.startsWith("'") && objVal.endsWith("'")) {
                    objVal = objVal.substring(1, objVal.length() - 1);
                    objVal = escapeOperatorInQueryValues(objVal);
                }
                value = i == 0 && objValsIndex == 0 ? objVal : value + " OR " + objVal;
            }
        }
        value = value.replace("\\\\", "\\");
        return "(" + value + ")";
    }

    /**
     * Splits, trims, strips quotes and lowercases operators as the three-argument form does, then
     * applies QueryParser.escape if asked and puts a backslash before each space so a multi-word
     * value stays one term; e.g. "john smith, a:b" gives john\ smith OR a\:b.
     */
    public String parseCommaToLogicalOperator(String parseStr, String logicalOper, boolean replaceSingleQuote, boolean escape) {
        String retStr = "";
        if (parseStr != null && !parseStr.trim().isEmpty()) {
            String[] values = parseStr.split(",");
            int len = values.length;
            for (int i = 0; i < len; i++) {
                if (values[i] != null && !values[i].trim().isEmpty()) {
                    String value = values[i].trim();
                    if (replaceSingleQuote && value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    value = escapeOperatorInQueryValues(value);
                    // Escaping runs after the operator check, which compares the raw value, and
                    // before spaces are backslashed, so those added backslashes are not doubled.
                    value = escape == true ? QueryParser.escape(value) : value;
                    // In the replacement string an escaped backslash stands for one literal
                    // backslash, so a b becomes a\ b.
                    value = value.contains(" ")? value.replaceAll(" ","\\\\ "):value;
                    if (retStr.equals("")) {
                        retStr = value;
                    } else {
                        retStr = retStr + " " + logicalOper + " " + value;
                    }
                }
            }
        }
        return retStr;
    }

    /**
     * List form of the four-argument comma helper: null and blank elements are skipped, the rest
     * are trimmed, unquoted, escaped and joined, and commas inside an element are not split.
     */
    public static String parseListToLogicalOperator(List<String> parseStr, String logicalOper, boolean replaceSingleQuote, boolean escape) {
        String retStr = "";
        for(int i = 0; i< parseStr.size();i++){
            if (parseStr.get(i) != null && !parseStr.get(i).trim().isEmpty()) {
                String value = parseStr.get(i).trim();
                if (replaceSingleQuote && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                value = escapeOperatorInQueryValues(value);
                value = escape == true ? QueryParser.escape(value) : value;
                value = value.contains(" ")? value.replaceAll(" ","\\\\ "):value;
                if (retStr.equals("")) {
                    retStr = value;
                } else {
                    retStr = retStr + " " + logicalOper + " " + value;
                }
            }
        }
        return retStr;
    }

    /**
     * JSONArray form: each element is rendered through toString, so numbers become text before
     * trimming and escaping, e.g. ["k 1", 2] with OR gives k\ 1 OR 2.
     */
    public static String parseJSONArrayToLogicalOperator(JSONArray parseStr, String logicalOper, boolean replaceSingleQuote, boolean escape) {
        String retStr = "";
        String value;
        for(int i = 0; i< parseStr.length();i++) {
            value = parseStr.get(i)!=null?parseStr.get(i).toString():null;
            // The trim is assigned inside the test so later steps use the trimmed text.
            if (value != null && !(value = value.trim()).isEmpty()) {
                if (replaceSingleQuote && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                value = escapeOperatorInQueryValues(value);
                value = escape == true ? QueryParser.escape(value) : value;
                value = value.contains(" ")? value.replaceAll(" ","\\\\ "):value;
                if (retStr.equals("")) {
                    retStr = value;
                } else {
                    retStr = retStr + " " + logicalOper + " " + value;
                }
            }
        }
        return retStr;
    }

    /**
     * Lowercases a value only when it equals OR, AND or NOT exactly, e.g. AND becomes and, while
     * ANDROID, And and null pass through unchanged.
     */
    public static String escapeOperatorInQueryValues(String val) {
        if (operatorList.contains(val)) {
            val = val.toLowerCase();
        }
        return val;
    }

}
