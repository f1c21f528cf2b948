package com.calvodex.itsf.common.settings.customparser.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds candidate regular expressions that extract the fields a user marked in a sample log.
 * Input: {"LOG": sample, "FIELDS": [{"FNAME": name, "EXTRACTION": marked text}, ...]}, fields in
 * the order they appear in the log. Output: {"GEN_PATTERN": [candidates], "ERROR": text}, the
 * most general candidate first. Each field becomes a named group; the text between fields is
 * kept literally, and a field's group matches digits, non-blank text or any text, depending on
 * what was marked.
 */
public class MultiFieldRegexGenerator {

    private static final Logger LOGGER = Logger.getLogger(MultiFieldRegexGenerator.class.getName());

    private static final String REGEX_META = "\\^$.|?*+()[]{}";

    public String getPreparedJSONResult(String input) {
        JSONObject result = new JSONObject();
        result.put("ERROR", "");
        try {
            JSONObject request = new JSONObject(input);
            String log = request.optString("LOG");
            JSONArray fields = request.optJSONArray("FIELDS");
            if (fields == null || fields.length() == 0) {
                throw new IllegalArgumentException("No fields marked"); //No I18N
            }
            List<String> names = new ArrayList<String>();
            List<int[]> spans = new ArrayList<int[]>();
            int cursor = 0;
            for (int index = 0; index < fields.length(); index++) {
                JSONObject field = fields.getJSONObject(index);
                String extraction = field.optString("EXTRACTION");
                int start = extraction.isEmpty() ? -1 : log.indexOf(extraction, cursor);
                if (start < 0) {
                    throw new IllegalArgumentException("Value of field " + field.optString("FNAME") + " not found in the log"); //No I18N
                }
                names.add(field.optString("FNAME"));
                spans.add(new int[]{start, start + extraction.length()});
                cursor = start + extraction.length();
            }
            JSONArray candidates = new JSONArray();
            candidates.put(build(log, names, spans, true, false));
            candidates.put(build(log, names, spans, false, false));
            candidates.put(build(log, names, spans, false, true));
            result.put("GEN_PATTERN", candidates);
        } catch (JSONException | IllegalArgumentException exp) {
            LOGGER.log(Level.INFO, "Unable to generate pattern : {0}", exp.getMessage()); //No I18N
            result.put("ERROR", exp.getMessage());
            result.put("GEN_PATTERN", new JSONArray());
        }
        return result.toString();
    }

    /**
     * @param typedGroups  groups match by the kind of value marked, else any text up to the next
     *                     literal
     * @param fullPrefix   the whole text before the first field is required from the line start,
     *                     else only its last character
     */
    private static String build(String log, List<String> names, List<int[]> spans, boolean typedGroups, boolean fullPrefix) {
        StringBuilder pattern = new StringBuilder();
        String prefix = log.substring(0, spans.get(0)[0]);
        if (fullPrefix || prefix.isEmpty()) {
            pattern.append('^').append(quote(prefix));
        } else {
            pattern.append(quote(prefix.substring(prefix.length() - 1)));
        }
        for (int index = 0; index < names.size(); index++) {
            int[] span = spans.get(index);
            boolean last = index == names.size() - 1;
            String following = last ? log.substring(span[1]) : log.substring(span[1], spans.get(index + 1)[0]);
            pattern.append("(?<").append(names.get(index)).append('>')
                    .append(groupBody(log.substring(span[0], span[1]), typedGroups, last && following.isEmpty()))
                    .append(')');
            if (!last) {
                pattern.append(quote(following));
            } else if (!following.isEmpty()) {
                pattern.append("(?=").append(quote(following.substring(0, 1))).append(')');
            }
        }
        return pattern.toString();
    }

    private static String groupBody(String value, boolean typed, boolean toLineEnd) {
        if (typed && value.matches("\\d+")) {
            return "\\d+";
        }
        if (typed && value.matches("\\S+")) {
            return "\\S+";
        }
        return toLineEnd ? ".*" : ".*?";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (REGEX_META.indexOf(c) >= 0) {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.toString();
    }
}
