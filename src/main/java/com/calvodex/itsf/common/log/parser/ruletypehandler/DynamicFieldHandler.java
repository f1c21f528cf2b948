/*
 * Handles rules whose field names come from a header line rather than being fixed. The first post
 * call for a data object reads the header with the rule type's pattern. It maps each header name
 * through the ITSLogFieldMapping, ADSLogTypeVsFields and ADSFields tables, and caches the mapped
 * names and the separator in that data object. Later calls split each line with the cached
 * separator and store the values in the tokens under the mapped names.
 */
package com.calvodex.itsf.common.log.parser.ruletypehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.log.parser.ParserRule;
import com.calvodex.itsf.common.log.parser.ParserRuleType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFieldHandler implements CustomParserRuleTypeHandler {

    private static final Logger LOGGER = Logger.getLogger(DynamicFieldHandler.class.getName());

    /**
     * The instance is created on the first getInstance call, and class initialisation keeps it to
     * one.
     */
    private static final class InstanceHolder {
        static final DynamicFieldHandler INSTANCE = new DynamicFieldHandler();
    }

    public static DynamicFieldHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public JSONObject preApplyWhenCondInvoke(ParserRule parserRule, JSONObject line) {
        // No pre-processing: the line is returned unchanged.
        return line;
    }

    @Override
    public JSONObject postApplyWhenCondInvoke(ParserRule parserRule, JSONObject data, Map<String, Object> tokens) throws JSONException {
        ParserRuleType parserRuleType = parserRule.getParserRuleType();
        String keySeparator = null;
        String line = data.opt("line").toString();
        JSONArray dynamicFields = null;
        if (data.opt("EXTRACTED_FIELDS") != null) {
            dynamicFields = data.getJSONArray("EXTRACTED_FIELDS");
            keySeparator = data.opt("keySeparator").toString();
            // A line whose PARSER_KEY token is HEADER, or that has no PARSER_KEY, is not split, so
            // a repeated header can't overwrite tokens with column names.
            if (dynamicFields != null && dynamicFields.length() > 0 && keySeparator != null && tokens.get("PARSER_KEY") != null && !tokens.get("PARSER_KEY").equals("HEADER")) {
                // split treats the separator as a regex. Example: fields [A, B] and line "x,y,z"
                // with "," give A=x and B=y; z is dropped because the loop stops at the shorter
                // list.
                List<String> valuesList = Arrays.asList(line.split(keySeparator));
                for (int i = 0; i < valuesList.size() && i < dynamicFields.length(); i++) {
                    tokens.put((String) dynamicFields.get(i), valuesList.get(i));
                }
            }
        } else {
            // No cached fields yet, so this line is taken as the header.
            keySeparator = parserRuleType.getKeySeparator();
            List<String> headerFields = getDynamicFields(parserRuleType, line, keySeparator);
            JSONArray mappedFields = getMappedFields(headerFields);
            data.put("EXTRACTED_FIELDS", mappedFields);
            data.put("keySeparator", keySeparator);
        }
        return data;
    }

    private JSONArray getMappedFields(List<String> headerFields) {
        JSONArray tempFields = new JSONArray();
        String[] fields = headerFields.toArray(new String[0]);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSLogFieldMapping"));
            selectQuery.addJoin(new Join("ITSLogFieldMapping", "ADSLogTypeVsFields", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, 2));
            selectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // Fetches the mapping rows for all header names in one query; each name is then
            // resolved from the loaded rows.
            Criteria criteria = new Criteria(Column.getColumn("ITSLogFieldMapping", "FIELD_NAME"), fields, 8);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

            if (!dataObject.isEmpty()) {
                // Follows header order, so each upper-cased name sits at its column's position
                // when later lines are split.
                for (int i = 0; i < fields.length; i++) {
                    Row itsLogFieldNameVsADSFieldRow = dataObject.getRow("ITSLogFieldMapping", new Criteria(new Column("ITSLogFieldMapping", "FIELD_NAME"), fields[i], 0));
                    Row adsLogVsFieldsRow = dataObject.getRow("ADSLogTypeVsFields", new Criteria(new Column("ADSLogTypeVsFields", "MAP_ID"), itsLogFieldNameVsADSFieldRow.get("MAP_ID"), 0));
                    Row adsFieldsRow = dataObject.getRow("ADSFields", new Criteria(new Column("ADSFields", "FIELD_ID"), adsLogVsFieldsRow.get("FIELD_ID"), 0));

                    if (fields[i].equals(itsLogFieldNameVsADSFieldRow.get("FIELD_NAME").toString())) {
                        tempFields.put(adsFieldsRow.get("NAME").toString().toUpperCase());
                    }
                }
            }
        } catch (Exception ex) {
            // On failure, the names mapped so far are returned, possibly none.
            LOGGER.log(Level.WARNING, "Exception : ", ex);
        }
        return tempFields;
    }

    public List<String> getDynamicFields(ParserRuleType parserRuleType, String line, String keySeparator) {
        // Group 1 of the pattern holds the header field list; null is returned when the pattern
        // finds no match.
        Matcher matcher = parserRuleType.getPattern().matcher(line);
        List<String> headerFields = null;
        if (matcher.find()) {
            String extractedHeader = matcher.group(1);
            headerFields = Arrays.asList(extractedHeader.split(keySeparator));
        }
        return headerFields;
    }

}
