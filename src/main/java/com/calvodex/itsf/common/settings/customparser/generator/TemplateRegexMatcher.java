package com.calvodex.itsf.common.settings.customparser.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single point of contact to do pattern matcher.
 * To retain the regex, it will use one <code>instance</code> which has that regex. <code>create regex instance</code> so that no need to create and compile regex everytime we make pattern matcher
 *
 */
public class TemplateRegexMatcher {
    /**
     * Filled once by the constructor and never reloaded. Match details come out in the order the
     * rows were read.
     */
    private List<PatternTemplate> templateArray = new ArrayList<>();

    /**
     * Hold the template in DB.
     * if the template in DB updated, then remove this instance object also
     */
    public TemplateRegexMatcher() throws DataAccessException {
        // Reads the DB here, so a DataAccessException leaves no instance. Template changes made
        // later are not seen by an existing instance.
        loadTemplates();
    }

    /**
     * Applies regular expression to a log and returns the matching details.
     *
     * @param log log string to be matched.
     * @param fieldNames existing field names, used to keep the generated names unique.
     * @return JSONArray of matching details.
     * @throws JSONException if a match detail can't be written
     *
     * JSON keys given below
     *  | Key         | Description |
     *  | ----------- |-------------|
     *  | `start`     | start index of the matched string    |
     *  | `end`       | end index of the matched string      |
     *  | `pattern`   | regular expression                   |
     *  | `name`      | name of the regular expression       |
     *  | `value`     | matched string                       |
     *
     *
     */
    public JSONArray matchPattern(String log, Collection<String> fieldNames) throws JSONException {
        JSONArray matchDetails = new JSONArray();

        // One map serves every template in this call. Any count that getUniqueName records for an
        // earlier template therefore carries over to later ones, as do the names already in
        // fieldNames.
        Map<String, Integer> nameToCount = ClpUtils.getNameToCountMap(fieldNames);

        for (PatternTemplate patternTemplate : templateArray) {
            Matcher matcher = patternTemplate.getMatcher();
            // The matcher is rebound to this log and find() runs once, so each template reports at
            // most its first match. A template that matches in several places still gives a single
            // entry.
            if (matcher.reset(log).find()) {
                JSONObject matchDetail = new JSONObject();
                // start is inclusive and end is exclusive, as in Matcher. For example, if a digits
                // template matches "id=42", start is 3, end is 5 and value is "42".
                matchDetail.put("start", matcher.start());
                matchDetail.put("end", matcher.end());
                matchDetail.put("pattern", patternTemplate.getRegex());
                matchDetail.put("name", ClpUtils.getUniqueName(patternTemplate.getName(), nameToCount));
                matchDetail.put("value", matcher.group());
                matchDetails.put(matchDetail);
            }
        }
        return matchDetails;
    }

    private void loadTemplates() throws DataAccessException {
        // Loads only rows whose STANDARD is true and whose TYPE is "template". If no row matches,
        // templateArray stays empty and matchPattern returns an empty array.
        Criteria criteria = new Criteria(new Column("PatternTemplates", "STANDARD"), true, 0);
        criteria.and(new Criteria(Column.getColumn("PatternTemplates", "TYPE"), "template", 0));
        DataObject tempDO = CommonUtil.getPersistence().get("PatternTemplates", criteria);
        Iterator templateRows = tempDO.getRows("PatternTemplates");
        while (templateRows.hasNext()) {
            Row tRow = (Row) templateRows.next();
            PatternTemplate template = new PatternTemplate();
            template.setName((String) tRow.get("PATTERN_NAME"));
            template.setPrefix((String) tRow.get("PREFIX"));
            template.setSuffix((String) tRow.get("SUFFIX"));
            template.setRegex((String) tRow.get("REGEX_PATTERN"));
            templateArray.add(template);
        }
    }
}
