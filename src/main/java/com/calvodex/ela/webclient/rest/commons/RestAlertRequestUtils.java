/*
 * Builds Elasticsearch alert queries from REST alert requests in three steps.
 * convertRestQueryToInternalQuery maps the REST fields to internal keys. getQueryParams turns that
 * result's DATE and QUERY into SearchQueryParams. getAlertQuery then combines those params with
 * the same internal JSON into a bool query. The internal JSON is the only state passed between the
 * steps, so the later two methods depend on its key names, and they log failures at SEVERE and
 * rethrow them.
 */
package com.calvodex.ela.webclient.rest.commons;

import com.adventnet.la.webclient.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.rest.utils.RestAlertUtils;
import com.zoho.za.ela.logsearch.criteria.ConvertToLuceneSyntax;

import java.text.ParseException;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAlertRequestUtils {

    private static final Logger LOGGER = Logger.getLogger(RestAlertRequestUtils.class.getName());

    public static JSONObject convertRestQueryToInternalQuery(JSONObject requestJson) {
        // A null request is treated as empty, so every default below applies: query "*", no
        // profile, severity or status filter, and the last day.
        if (requestJson == null) {
            requestJson = new JSONObject();
        }
        JSONObject elaAlertAPIRequestJSON = new JSONObject();
        elaAlertAPIRequestJSON.put("QUERY", requestJson.optString("query", "*"));
        // When the license check succeeds, the profile IDs pass through unchanged.
        JSONArray alertProfiles = requestJson.optJSONArray("alert_profiles");
        if (alertProfiles != null) {
            if (!RestAlertUtils.isLicenseNotExpired()) {
                // expired license: correlation alert profiles are left out
                try {
                    // Drops each requested ID found in the default admin's correlation alert list.
                    // If the lookup throws, NF_ID is not set at all, and getAlertQuery then adds
                    // no profile filter.
                    JSONArray resolvedAlertProfiles = new JSONArray();
                    HashSet<Object> correlationAlerts = new HashSet<>(AlertUtil.getAlertProfiles(TechnicianUtil.getDefaultAdminUserID(), true, false).getJSONArray("correlationAlertList").toList());
                    for (Object profileIds : alertProfiles) {
                        if (!correlationAlerts.contains(profileIds)) {
                            resolvedAlertProfiles.put(profileIds);
                        }
                    }
                    elaAlertAPIRequestJSON.put("NF_ID", resolvedAlertProfiles);
                } catch (Exception e) {
                }
            } else {
                elaAlertAPIRequestJSON.put("NF_ID", alertProfiles);
            }
        }

        JSONArray severityArr = requestJson.optJSONArray("severity");
        // An empty or absent array adds no key. Each element is cast to String, so a non-string
        // value throws ClassCastException out of this method.
        if (severityArr != null && !severityArr.isEmpty()) {
            JSONArray finalAlertSeverityArr = new JSONArray();
            for (Object severity : severityArr) {
                finalAlertSeverityArr.put(RestAlertUtils.ESAlertSeverity.resolveToServer((String) severity));
            }
            elaAlertAPIRequestJSON.put("ALERTSEVERITY", finalAlertSeverityArr);
        }

        JSONArray statusArr = requestJson.optJSONArray("status");
        // Status values follow the same rules as severity.
        if (statusArr != null && !statusArr.isEmpty()) {
            JSONArray finalAlertStatusArr = new JSONArray();
            for (Object status : statusArr) {
                finalAlertStatusArr.put(RestAlertUtils.ESAlertStatus.resolveToServer((String) status));
            }
            elaAlertAPIRequestJSON.put("STATE", finalAlertStatusArr);
        }

        // Example: with neither bound given and now = 1,700,000,000,000 ms, startTime is
        // 1,699,913,600,000 and endTime is 1,700,000,000,000. The default start always comes from
        // the current time, so a request that gives only "to" still starts one day before now.
        long defaultTo = System.currentTimeMillis();
        long defaultFrom = defaultTo - TimeUnit.DAYS.toMillis(1);
        JSONObject newDateJSON = new JSONObject();
        newDateJSON.put("startTime", requestJson.optLong("from", defaultFrom));
        newDateJSON.put("endTime", requestJson.optLong("to", defaultTo));
        elaAlertAPIRequestJSON.put("DATE", newDateJSON);
        return elaAlertAPIRequestJSON;
    }

    public static QueryBuilder getAlertQuery(SearchQueryParams queryParams, JSONObject alertReqJson) {
        try {
            BoolQueryBuilder alertBoolQueryBuilder = QueryBuilders.boolQuery();
            // Every filter is a must clause, so an alert has to match the time range, the Lucene
            // criteria and each terms filter that is present.
            RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(queryParams.getStartTime()).to(queryParams.getEndTime());
            alertBoolQueryBuilder.must(timeRangeQueryBuilder);
            // Leading wildcards are allowed, so a criterion such as *error is accepted, and
            // wildcard terms are analyzed.
            QueryBuilder criteriaQuery = QueryBuilders.queryStringQuery(queryParams.getCriteria()).allowLeadingWildcard(true).analyzeWildcard(true);
            alertBoolQueryBuilder.must(criteriaQuery);
            // Each terms filter is added only when its key exists in the internal JSON, and it
            // matches any of the listed values.
            JSONArray queryArr = alertReqJson.optJSONArray("NF_ID");
            if (queryArr != null) {
                TermsQueryBuilder alertProfileQuery = QueryBuilders.termsQuery("NF_ID", queryArr.toList());
                alertBoolQueryBuilder.must(alertProfileQuery);
            }
            queryArr = alertReqJson.optJSONArray("ALERTSEVERITY");
            if (queryArr != null) {
                TermsQueryBuilder severityQuery = QueryBuilders.termsQuery("ALERTSEVERITY", queryArr.toList());
                alertBoolQueryBuilder.must(severityQuery);
            }
            queryArr = alertReqJson.optJSONArray("STATE");
            if (queryArr != null) {
                TermsQueryBuilder statusQuery = QueryBuilders.termsQuery("STATE", queryArr.toList());
                alertBoolQueryBuilder.must(statusQuery);
            }
            // Threshold alerts are excluded whatever the request asks for.
            alertBoolQueryBuilder.mustNot(QueryBuilders.termQuery("isThresholdAlert", true));
            LOGGER.log(Level.INFO, "AlertBoolQueryBuilder: " + alertBoolQueryBuilder);
            return new WrapperQueryBuilder(alertBoolQueryBuilder.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in alert query builder " + e.getMessage(), e);
            // The method declares no checked exceptions, so only runtime exceptions reach this
            // catch, and they are rethrown after logging.
            throw e;
        }
    }

    public static SearchQueryParams getQueryParams(JSONObject handledAlertReqJson) throws ParseException {
        try {
            SearchQueryParams queryParams = new SearchQueryParams();
            // getJSONObject and getString throw JSONException when DATE or QUERY is missing, so
            // the input should be the output of convertRestQueryToInternalQuery, which sets both.
            queryParams.setDate(handledAlertReqJson.getJSONObject("DATE"), TimeZone.getDefault());
            queryParams.setCriteria(luceneAlertQuery(handledAlertReqJson.getString("QUERY")), null);
            return queryParams;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in search query params " + e.getMessage(), e);
            throw e;
        }
    }

    private static String luceneAlertQuery(String query) {
        try {
            // The converted string becomes the criteria that getAlertQuery passes to
            // queryStringQuery.
            return ConvertToLuceneSyntax.getInstance().convert(query);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in luceneAlertQuery conversion " + e.getMessage(), e);
            throw e;
        }
    }
}
