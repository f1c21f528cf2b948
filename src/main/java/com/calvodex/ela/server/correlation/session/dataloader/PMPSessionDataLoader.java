/*
 * Extends the default loader for PMP sessions by tying a history record to the Windows logon IDs
 * of the session it started. getPMPSessionRelatedWindowsLogonIDs reads the ActivityHistory
 * document and finds the initiator whose action config ID equals the one cached under
 * PMP_MAIN_ACTION_CONFIG_ID. It then loads that initiator's indexed log and takes its LOGONID
 * together with the paired primary or secondary logon ID. The three overrides each call it again
 * to widen the rule search, the query string and the detail fields with those IDs, keeping the
 * inherited behaviour when none are found.
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.session.data.cache.ActRuntimeCache;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class PMPSessionDataLoader extends DefaultDataLoader {

    private static final PMPSessionDataLoader INSTANCE = new PMPSessionDataLoader();

    private static final Logger LOGGER = Logger.getLogger(PMPSessionDataLoader.class.getName());

    public static PMPSessionDataLoader get() {
        return INSTANCE;
    }

    @Override
    protected QueryBuilder getRuleSearchCriteria(Long providerID, String histID, TimePack timePack) {
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        String fieldName = ActivityUtil.getProviderIndexFieldName(providerID);
        builder.should(QueryBuilders.matchQuery(fieldName, histID));

        List<String> sessionLogonIDs = getPMPSessionRelatedWindowsLogonIDs(histID, timePack);
        if (sessionLogonIDs != null && !sessionLogonIDs.isEmpty()) {
            for (String sessionLogonID : sessionLogonIDs) {
                builder.should(QueryBuilders.matchQuery("LOGONID", sessionLogonID));
            }
        }
        return builder;
    }

    @Override
    protected String customizeQuery(String basequery, String histID, TimePack timePack) {
        List<String> sessionLogonIDs = getPMPSessionRelatedWindowsLogonIDs(histID, timePack);

        if (sessionLogonIDs != null && !sessionLogonIDs.isEmpty()) {
            // prepareQuery gets a single LOGONID entry holding all related IDs plus an empty set;
            // the inherited query is wrapped in parentheses so that the added OR applies to it as
            // a whole.
            String pmpSpecificCriteria = prepareQuery(Collections.singletonMap("LOGONID", sessionLogonIDs), new HashSet<>());
            basequery = String.format("( %s ) OR %s", super.customizeQuery(basequery, histID, timePack), pmpSpecificCriteria);
        } else {
            basequery = super.customizeQuery(basequery, histID, timePack);
        }

        return basequery;
    }

    @Override
    protected JSONArray getSessionSpecificFieldInfo(Locale locale, String histID, Map log, DataObject dobj, TimePack timePack) throws Exception {
        // The inherited array is extended in place and returned.
        JSONArray fieldInfos = super.getSessionSpecificFieldInfo(locale, histID, log, dobj, timePack);
        List<String> sessionLogonIDs = getPMPSessionRelatedWindowsLogonIDs(histID, timePack);

        if (sessionLogonIDs != null && !sessionLogonIDs.isEmpty()) {
            String displayName = ProductBundle.getInstance().getString(locale, "LOGONID");
            JSONObject field = new JSONObject();
            // One entry, keyed by the localised LOGONID label, holds all IDs comma-joined, e.g.
            // "A, B".
            field.put(displayName, String.join(", ", sessionLogonIDs));
            fieldInfos.put(field);
        }

        return fieldInfos;
    }

    /**
     * Returns null, never an empty list, when no PMP action config ID is cached, the history is
     * not found, no initiator matches, the initiator's log lacks LOGONID, or any lookup throws.
     */
    private List<String> getPMPSessionRelatedWindowsLogonIDs(String histID, TimePack timePack) {
        Long actConfID = ActRuntimeCache.fetchValue(ActRuntimeCache.RuntimeConstants.PMP_MAIN_ACTION_CONFIG_ID);
        if (actConfID != null) {
            try {
                Client client = Node.getClient();
                ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong() / 1000l, timePack.getEndTimeInLong() / 1000l, true, "corr_");

                // No size is set, so the search uses the Elasticsearch default page size; only the
                // first hit is read.
                SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack))
                        .setQuery(new BoolQueryBuilder().must(QueryBuilders.matchQuery("HISTORY_ID", histID)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
                        .execute().get();

                if (response.getHits().totalHits > 0) {
                    SearchHit hit = response.getHits().getAt(0);
                    Map<String, Object> sourceJSON = hit.getSource();

                    // If INITIATORS_INFO is absent, the loop throws NullPointerException, which
                    // the catch below turns into a null result.
                    ArrayList<Map<String, Object>> initiators = (ArrayList<Map<String, Object>>) sourceJSON.get("INITIATORS_INFO");

                    String index = null;
                    String docID = null;
                    for (Map<String, Object> aInitiator : initiators) {
                        // ACTION_CONFIG_ID is stored as a string and parsed, and the comparison
                        // unboxes the cached Long; the first matching initiator wins.
                        long initiatorActConfID = Long.valueOf((String) aInitiator.get("ACTION_CONFIG_ID"));
                        if (initiatorActConfID == actConfID) {
                            index = (String) aInitiator.get("INDEX");
                            docID = (String) aInitiator.get("DOC_ID");
                            break;
                        }
                    }

                    if (index != null && docID != null) {
                        Map<String, Object> sessionSpecificLog = CorrNosqlIndexHandler.getIndexedDocInfo(index, docID, timePack);
                        if (sessionSpecificLog != null && sessionSpecificLog.containsKey("LOGONID")) {
                            // String.valueOf keeps a non-string LOGONID usable as text.
                            String usersession = String.valueOf(sessionSpecificLog.get("LOGONID"));
                            String linkedSession = null;

                            // The other logon id of the primary/secondary pair belongs to the same session
                            String primLogonID = (String) sourceJSON.get("PRIMARY_LOGON_ID");
                            String secLogonID = (String) sourceJSON.get("SECONDARY_LOGON_ID");

                            // Example: with primary A, secondary B and an initiator log LOGONID of
                            // B, the result is [B, A]; if the log's ID matches neither, only [B]
                            // is returned.
                            if (primLogonID.equals(usersession)) {
                                linkedSession = secLogonID;
                            } else if (secLogonID.equals(usersession)) {
                                linkedSession = primLogonID;
                            }

                            if (linkedSession != null) {
                                return Arrays.asList(usersession, linkedSession);
                            } else {
                                return Collections.singletonList(usersession);
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                // Failures are logged at INFO and swallowed, so each caller falls back to its
                // inherited behaviour.
                LOGGER.log(Level.INFO, "Error occurred during resolving pmp log search query {0}", exp.getMessage());
            }
        }

        return null;
    }
}
