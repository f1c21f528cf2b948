/*
 * Turns grouped schedule criteria into a text search query and writes it, with fresh UUIDs, into
 * an export request. prepareSearchRequest walks the groups, prefixing each with its link word and
 * wrapping it in parentheses. getQueryForCriteria renders each group's entries as field:"value"
 * terms, with a leading minus for negation. The two enums map stored integer codes to operations
 * and links, and their get methods throw a BaseStatusCode for codes they do not know.
 */
package com.calvodex.ela.server.common.schedule.criteria;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleCriteria {

    /**
     * Supported operation for schedule criteria
     */
    public static final Integer[] SUPPORTED_OPERATIONS = {
            ScheduleCriteriaOperation.EQUAL.getValue(),
            ScheduleCriteriaOperation.NOT_EQUAL.getValue()
    };
    /**
     * Type denotes the search type
     */
    public static final int SEARCH_TYPE_SCHEDULED_EXPORT = 3;
    private static final Logger LOGGER = Logger.getLogger(ScheduleCriteria.class.getName());

    /**
     * Mutates and returns the caller's request, which gains SEARCH (TYPE 3 plus one SEARCH_DATA
     * entry holding the QUERY), REP_UUID and EXTRA_PARAMS.UUID; the two UUIDs are generated
     * independently. For example, the groups (EMPTY, [host EQUAL a]) then (OR, [user NOT_EQUAL b])
     * give the query (host:"a") OR (-user:"b").
     */
    public static JSONObject prepareSearchRequest(JSONObject request,
            List<Map.Entry<Integer, List<ScheduleCriteriaEntry>>> criteriaData) throws BaseStatusCode {
        try {
            JSONObject searchRequest = new JSONObject();
            searchRequest.put("TYPE", SEARCH_TYPE_SCHEDULED_EXPORT);
            JSONObject entry = new JSONObject();
            JSONArray array = new JSONArray();
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, List<ScheduleCriteriaEntry>> criteriaDatum : criteriaData) {
                ScheduleCriteriaLink link = ScheduleCriteriaLink.get(criteriaDatum.getKey());
                List<ScheduleCriteriaEntry> crit = criteriaDatum.getValue();
                String criteriaLink = ScheduleCriteriaLink.getCriteriaString(link);
                // EMPTY yields null, so a group linked with EMPTY gets no leading word. A first
                // group linked with AND or OR would start the query with that word.
                if (criteriaLink != null) {
                    builder.append(criteriaLink);
                }
                builder.append(String.format("(%s)", getQueryForCriteria(crit)));
            }
            entry.put("QUERY", builder.toString());
            array.put(entry);
            searchRequest.put("SEARCH_DATA", array);
            request.put("SEARCH", searchRequest);
            request.put("REP_UUID", UUID.randomUUID().toString());
            JSONObject extraInfo = new JSONObject();
            extraInfo.put("UUID", UUID.randomUUID().toString());
            request.put("EXTRA_PARAMS", extraInfo);
            LOGGER.log(Level.INFO, "Query loaded for schedule {0}", builder.toString());
        } catch (JSONException exp) {
            LOGGER.log(Level.WARNING, "Error occurred during search request preparation {0}", exp.getMessage());
        }
        return request;
    }

    /**
     * Each entry adds its link word (nothing for EMPTY) and then its term. An EQUAL entry on field
     * host with value x gives host:"x", and NOT_EQUAL gives -host:"x". The value is placed between
     * the quotes as is.
     */
    private static String getQueryForCriteria(List<ScheduleCriteriaEntry> criteriaList) {
        StringBuilder builder = new StringBuilder();
        for (ScheduleCriteriaEntry criteria : criteriaList) {
            String criteriaLink = ScheduleCriteriaLink.getCriteriaString(criteria.getLink());
            if (criteriaLink != null) {
                builder.append(criteriaLink);
            }
            StringBuilder element = new StringBuilder();
            element.append(criteria.getField());
            switch (criteria.getOperation()) {
                case EQUAL:
                    element.append(":");
                    break;
                case NOT_EQUAL:
                    element.insert(0,'-');
                    element.append(":");
                    break;
                default:
                    LOGGER.log(Level.INFO, "Invalid criteria found for search request", criteria);
                    continue;
            }
            element.append('"').append(criteria.getFieldValue()).append('"');
            builder.append(element.toString());
        }
        return builder.toString();
    }

    public static enum ScheduleCriteriaOperation {
        EQUAL(0),
        NOT_EQUAL(51);
        private int value;

        ScheduleCriteriaOperation(int value) {
            this.value = value;
        }

        /**
         * Decodes stored operation codes: 0 gives EQUAL and 1 gives NOT_EQUAL, and any other code
         * throws status 7427.
         */
        public static ScheduleCriteriaOperation get(int value) throws BaseStatusCode {
            switch (value) {
                case 0:
                    return EQUAL;
                case 1:
                    return NOT_EQUAL;
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum ScheduleCriteriaLink {
        EMPTY(-1),
        AND(0),
        OR(1);
        private int value;

        ScheduleCriteriaLink(int value) {
            this.value = value;
        }

        /**
         * Decodes the stored link codes -1, 0 and 1; any other value throws status 7427.
         * prepareSearchRequest declares this exception rather than catching it, so it aborts the
         * request preparation.
         */
        public static ScheduleCriteriaLink get(int value) throws BaseStatusCode {
            switch (value) {
                case -1:
                    return EMPTY;
                case 0:
                    return AND;
                case 1:
                    return OR;
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        /**
         * Returns the link word padded with spaces so that concatenated terms and groups stay
         * separated. EMPTY and any other value yield null, which callers test for so they append
         * nothing.
         */
        public static String getCriteriaString(ScheduleCriteriaLink link) {
            switch (link) {
                case OR:
                    return " OR ";
                case AND:
                    return " AND ";
                case EMPTY:
                default:
                    return null;
            }
        }

        public int getValue() {
            return this.value;
        }
    }
}
